/*
 * Shows the about screen and opens the terms and policy screen when the terms text is tapped.
 */
package com.cymetec.talkbang.ui.abouttalkbang;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cymetec.talkbang.R;
import com.cymetec.talkbang.ui.BaseActivity;
import com.cymetec.talkbang.ui.TalkbangProtocolPolicyActivity;

public class TalkbangAboutActivity extends BaseActivity implements View.OnClickListener{

	protected static final String TAG = "AboutActivity";
	
	private TextView tvRemainderView;
	private TextView termsTextView;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talkbang_activity_about_talkbang);
		tvRemainderView = (TextView)this.findViewById(R.id.account_remainder);
		termsTextView = (TextView) this.findViewById(R.id.tv_terms);
		termsTextView.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	} 
	
	/**
	 * Starts TalkbangProtocolPolicyActivity with a plain intent; the view argument is not used.
	 */
	public void showTerms(View v) {
    	Intent intent = new Intent(this, TalkbangProtocolPolicyActivity.class);
    	startActivity(intent);
    }
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		
	}

	@Override
	public void onClick(View v) {
		// Only the terms view is registered as a click target here, and any other id falls through
		// to the empty default.
		switch(v.getId()){
		case R.id.tv_terms:
			showTerms(v);
			break;

		default:
		}
		
	}
}
