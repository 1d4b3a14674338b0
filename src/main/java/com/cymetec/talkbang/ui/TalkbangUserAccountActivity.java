/*
 * Shows the user's account balance and lets them pick a recharge amount and start a payment.
 * Lifecycle drives the data. onResume registers this activity as the account manager's listener
 * and, when should_update is set, loadData requests the balance behind a progress dialog. onPause
 * unregisters it, so replies only arrive while the screen is in front. Tapping an amount label
 * stores it in price_selected, and tapping a payment button requests a prepay id for that amount;
 * the manager answers through the four listener callbacks, each of which dismisses the current
 * dialog. A successful prepay id is passed to payByWechat and marks the balance for reload on the
 * next resume.
 */
package com.cymetec.talkbang.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.TalkbangUserAccountManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class TalkbangUserAccountActivity extends BaseActivity implements TalkbangUserAccountManager.UserAccountListener, View.OnClickListener{

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	protected static final String TAG = "UserAccountActivity";
	
	private TextView tvRemainderView;
	private TextView tvRechargePrice1;
	private TextView tvRechargePrice2;
	private TextView tvRechargePrice3;
	private TextView tvRechargePrice4;
	private TextView tvRechargePrice5;
	private TextView tvRechargePrice6;
	
	private View weixinPayLayout;
	private View zhifubaoPayLayout;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Amount sent with a prepay request; it is 200 until the user taps one of the six price
	 * labels, after which it holds the number parsed from that label.
	 */
	private int price_selected = 200;
	
	/**
	 * When true, the next onResume reloads the balance. It starts true so the first resume loads,
	 * is cleared after loading, and is set again once a payment has been launched so that coming
	 * back refreshes the balance.
	 */
	private boolean should_update = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talkbang_activity_user_account);
		initView();
		initListener();
	}
	
	@Override
	protected void onResume() {
		//listen the user information update; 
		TalkbangUserAccountManager.getInstance().addUserInfoListener(this);
		super.onResume();
		if(should_update) {
			loadData();
			should_update = false;
		}
	}
	
	@Override
	protected void onPause() {
		//remove the user information update listener; 
		TalkbangUserAccountManager.getInstance().removeUserInfoListener(this);
		super.onPause();
	}
	
	private void initView() {
		tvRemainderView = (TextView)this.findViewById(R.id.account_remainder);
		tvRechargePrice1 = (TextView)this.findViewById(R.id.recharge_price_1);
		tvRechargePrice2 = (TextView)this.findViewById(R.id.recharge_price_2);
		tvRechargePrice3 = (TextView)this.findViewById(R.id.recharge_price_3);
		tvRechargePrice4 = (TextView)this.findViewById(R.id.recharge_price_4);
		tvRechargePrice5 = (TextView)this.findViewById(R.id.recharge_price_5);
		tvRechargePrice6 = (TextView)this.findViewById(R.id.recharge_price_6);
	    
		weixinPayLayout = this.findViewById(R.id.btn_recharge_wechat);
		zhifubaoPayLayout = this.findViewById(R.id.btn_recharge_zhifubao);
		zhifubaoPayLayout.setVisibility(View.INVISIBLE);
	}
	
	private void initListener() {
		weixinPayLayout.setOnClickListener(this);
		tvRechargePrice1.setOnClickListener(this);
		tvRechargePrice2.setOnClickListener(this);
		tvRechargePrice3.setOnClickListener(this);
		tvRechargePrice4.setOnClickListener(this);
		tvRechargePrice5.setOnClickListener(this);
		tvRechargePrice6.setOnClickListener(this);
		zhifubaoPayLayout.setOnClickListener(this);
	}
	
	private void loadData() {
		// Shows a zero balance first, so the label has a value even if the lookup below stops
		// early; the double 0.00 concatenates as 0.0, so the label shows one decimal until a reply
		// reformats it.
		tvRemainderView.setText("￥ " + 0.00);
		String hxid = getIntent().getStringExtra("username");
		//query the user profile;
		TalkbangUserProfile user_profile = TalkbangProfileManager.getInstance().getUserProfile(hxid);
		// A missing profile or nickname leaves the zero balance in place, sends no request and
		// shows no dialog.
		if (user_profile == null || user_profile.getNick_name() == null) {
			return;
		}
		// The reply to this request lands in onGetAccountSucceeded or onGetAccountFailed, and both
		// dismiss the dialog stored in progressDialog below.
		TalkbangUserAccountManager.getInstance().getUserAccountInfo(user_profile.getUid());
		progressDialog = new ProgressDialog(this);
		// Touching outside cannot close the dialog; a back-press cancel only logs.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel");
			}
		});

		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
	}
	
	private void getPrePayId(int payMethod) {
		
		// payMethod is 1 from the wechat button and 2 from the zhifubao button; the amount is
		// whatever price_selected holds at the moment of the tap.
		TalkbangUserAccountManager.getInstance().getPrePayId(payMethod, price_selected);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel");
			}
		});

		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
	}
	
	private void payByWechat(String prepayid) {
		// Builds a payment request around the prepay id from the server and hands it to the SDK; a
		// false return from sendReq and any exception while building or sending both show the same
		// long toast.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, APP_ID, false);
		
		try {

			PayReq request = new PayReq();
			request.appId = APP_ID;
			request.partnerId = "YOUR_WECHAT_PARTNER_ID";
			request.prepayId = prepayid;
			request.packageValue = "100";
			request.nonceStr = "nonceStr";
			request.timeStamp = "timeStamp";
			request.extData = "extData";
			request.sign="sign";
			if(!msgApi.sendReq(request)) {
				Toast.makeText(TalkbangUserAccountActivity.this, "调起支付失败，请重试", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(TalkbangUserAccountActivity.this, "调起支付失败，请重试", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_recharge_wechat:
			getPrePayId(1);
			break;
		case R.id.recharge_price_1:
		case R.id.recharge_price_2:
		case R.id.recharge_price_3:
		case R.id.recharge_price_4:
		case R.id.recharge_price_5:
		case R.id.recharge_price_6:
			
			// Resets all six labels to the unselected background, black text and unselected state,
			// then styles only the tapped one, so exactly one price shows as chosen.
			Drawable unselected_bg = this.getBaseContext().getResources().getDrawable(R.drawable.ease_chat_press_speak_btn);
			tvRechargePrice1.setBackground(unselected_bg);
			tvRechargePrice2.setBackground(unselected_bg);
			tvRechargePrice3.setBackground(unselected_bg);
			tvRechargePrice4.setBackground(unselected_bg);
			tvRechargePrice5.setBackground(unselected_bg);
			tvRechargePrice6.setBackground(unselected_bg);
			
			tvRechargePrice1.setTextColor(Color.BLACK);
			tvRechargePrice2.setTextColor(Color.BLACK);
			tvRechargePrice3.setTextColor(Color.BLACK);
			tvRechargePrice4.setTextColor(Color.BLACK);
			tvRechargePrice5.setTextColor(Color.BLACK);
			tvRechargePrice6.setTextColor(Color.BLACK);
			
			tvRechargePrice1.setSelected(false);
			tvRechargePrice2.setSelected(false);
			tvRechargePrice3.setSelected(false);
			tvRechargePrice4.setSelected(false);
			tvRechargePrice5.setSelected(false);
			tvRechargePrice6.setSelected(false);
			
			TextView selected_btn = (TextView)v;
			selected_btn.setBackground(this.getBaseContext().getResources().getDrawable(R.drawable.talkbang_recharge_selection_btn));
			selected_btn.setSelected(true);
			selected_btn.setTextColor(Color.BLUE);
			// The amount comes from the label text itself, so text made of two characters followed
			// by 100 yields 100; any text that is not digits after the prefix makes parseInt
			// throw.
			String selected = selected_btn.getText().toString();
			// the price text carries a two-character prefix before the amount
			price_selected = Integer.parseInt(selected.substring(2));
			break;
			
		// The zhifubao button is made invisible in initView, so this case is reached only if its
		// visibility is changed.
		case R.id.btn_recharge_zhifubao:
			getPrePayId(2);
			break;
		}
	}
	
	@Override
	public void onGetAccountSucceeded(double account_remainder) {
		// Closes the dialog opened by loadData, then writes the balance with two decimals, so a
		// reply of 12.5 shows as 12.50.
		progressDialog.dismiss();
		// update UI according to the received message;
        tvRemainderView.setText("￥ "+String.format("%.2f",account_remainder));
	}

	@Override
	public void onGetAccountFailed() {
		// Only closes the dialog; the label keeps the zero that loadData wrote.
		progressDialog.dismiss();
	}

	@Override
	public void onGetPrePayIdSucceeded(String prepayid) {
		progressDialog.dismiss();
		// The payment is launched first, then should_update is set so the balance reloads on the
		// next onResume after the payment screen returns.
		payByWechat(prepayid);
		should_update = true;
	}

	@Override
	public void onGetPrePayIdFailed() {
		// Only closes the dialog; no payment starts and should_update is left as it was.
		progressDialog.dismiss();		
	}
}
