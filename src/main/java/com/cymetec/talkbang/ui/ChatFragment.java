/*
 * Registers itself as its own EaseUI chat helper when created. onSetMessageAttributes adds
 * nothing, so outgoing messages carry no extra attributes.
 */
package com.cymetec.talkbang.ui;

import android.os.Bundle;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.ui.EaseChatFragment;

public class ChatFragment extends EaseChatFragment implements EaseChatFragment.EaseChatFragmentHelper {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChatFragmentHelper(this);
    }

    @Override
    public void onSetMessageAttributes(EMMessage message) {
    }
}
