/*
 * Shows the protocol and policy page in a WebView.
 */
package com.cymetec.talkbang.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.cymetec.talkbang.R;

public class TalkbangProtocolPolicyActivity extends BaseActivity {

    protected static final String TAG = "ProtocolPolicyActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkbang_activity_protocol_policy);

        webView = (WebView) findViewById(R.id.wv_protocol_policy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page loads on every resume, so returning to the screen loads it again.
        webView.loadUrl("http://www.chatapp.example/protocol.html");
    }
}
