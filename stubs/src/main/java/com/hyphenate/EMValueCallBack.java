/* Stand-in for the chat SDK's value callback (the served SDK is native code for Android devices only). */
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
