package com.cymetec.talkbang.ui;

import android.os.Bundle;

/**
 * Shows the chat with the user of the extra "userId".
 */
public class ChatActivity extends BaseActivity {
    private TalkbangChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatFragment = new TalkbangChatFragment();
        chatFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().add(android.R.id.content, chatFragment).commit();
    }
}
