/* Stand-in for the chat SDK's video body: its length in seconds. */
package com.hyphenate.chat;

public class EMVideoMessageBody extends EMMessageBody {
    private final int duration;

    public EMVideoMessageBody(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
