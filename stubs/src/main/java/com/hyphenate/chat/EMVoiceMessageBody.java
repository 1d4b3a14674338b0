/* Stand-in for the chat SDK's voice body: its length in seconds. */
package com.hyphenate.chat;

public class EMVoiceMessageBody extends EMMessageBody {
    private final int length;

    public EMVoiceMessageBody(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
