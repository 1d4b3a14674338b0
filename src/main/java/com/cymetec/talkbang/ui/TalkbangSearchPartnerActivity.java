/*
 * Lists user profiles from TalkbangSearchUserManager.searchUser(2) and opens
 * TalkbangProfileActivity for the tapped row. The search runs in onCreate, in every onResume,
 * after a successful swipe refresh, and when an "action_group_changed" local broadcast arrives
 * while GroupsActivity is the top activity. A fresh launch therefore starts the search twice: once
 * from onCreate and once from the first onResume. Results come back through the UserSearchListener
 * callbacks, which replace both the list and the adapter. The activity adds itself as a listener
 * to both managers in onResume and removes itself in onPause.
 */
package com.cymetec.talkbang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetec.talkbang.R;
import com.cymetec.talkbang.adapter.TalkbangProfileAdapter;
import com.cymetec.talkbang.network.TalkbangSearchUserManager;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class TalkbangSearchPartnerActivity extends BaseActivity implements TalkbangSearchUserManager.UserSearchListener, TalkbangUserInfoManager.UserInfoLoadListener {

	public static final String TAG = "SearchPartnerActivity";
	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the most recently created screen only
	 * while that screen exists.
	 */
	public static TalkbangSearchPartnerActivity instance;
	private InputMethodManager inputMethodManager;
	private ListView userListView;
	private View progressBar;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private TalkbangProfileAdapter profileAdapter;

	/**
	 * Replaced outright by onSearchUserSucceeded, so any earlier reference to this list no longer
	 * matches what the ListView shows.
	 */
	protected List<TalkbangUserProfile> profilelist;
	private BroadcastReceiver groupChangeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talkbang_fragment_search_tutor);
		instance = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		profilelist = new ArrayList<TalkbangUserProfile>();
		userListView = (ListView) findViewById(R.id.list);
		// Starts over an empty list so the ListView has an adapter before the first search result
		// arrives; the 1 is passed through unchanged.
		profileAdapter = new TalkbangProfileAdapter(this,1,profilelist);
		userListView.setAdapter(profileAdapter);
		
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// getJoinedGroupsFromServer blocks on the network, so it runs on its own thread
				// and reports to handler with 0 on success or 1 on HyphenateException.
				new Thread(){
					@Override
					public void run() {
						try {
							EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
							// The fetched groups are not used here; success only leads to a new
							// user search.
							handler.sendEmptyMessage(0);
						} catch (HyphenateException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					}
					
				}.start();
			}
		});
		
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				Intent intent = new Intent(TalkbangSearchPartnerActivity.this, TalkbangProfileActivity.class);
				// The row's easemob username is what TalkbangProfileActivity receives as the
				// "username" extra; the result for request code 0 is only passed to super.
				intent.putExtra("username", profileAdapter.getItem(position).getEasemob_username());
				startActivityForResult(intent, 0);
			}
		});
		userListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Closes the soft keyboard when the list is touched while a view has focus;
				// returning false lets the ListView still scroll and handle clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(TalkbangSearchPartnerActivity.this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		
		registerGroupChangeReceiver();
		loadData();
	}
	
	private void loadData() {
		// The tutor screen passes 1 here; apart from its class name, this argument is the only
		// behavioural difference between the two screens.
		TalkbangSearchUserManager.getInstance().searchUser(2);
	}
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread and may
	 * touch views; the spinner stops for both outcomes.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			swipeRefreshLayout.setRefreshing(false);
			switch (msg.what) {
			case 0:
				refresh();
				break;
			case 1:
				// After the toast, case 1 falls through to default, which does nothing.
				Toast.makeText(TalkbangSearchPartnerActivity.this, R.string.Failed_to_get_group_chat_information, Toast.LENGTH_LONG).show();
			default:
				break;
			}
		};
	};
	
	/**
	 * 接收广播
	 */
	void registerGroupChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_group_changed");
		groupChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("action_group_changed")) {
					// Reloads only when getTopActivity's name equals GroupsActivity's class name,
					// so broadcasts received while another screen is on top cause no search.
					if (EaseCommonUtils.getTopActivity(TalkbangSearchPartnerActivity.this).equals(GroupsActivity.class.getName())) {
						refresh();
					}
				}
			}
		};
		// LocalBroadcastManager delivers only broadcasts sent inside this process; onDestroy must
		// unregister this same receiver object.
		LocalBroadcastManager.getInstance(this).registerReceiver(groupChangeReceiver, filter);
	}
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

    @Override
    public void onResume() {
        // The search starts before the listeners are added below.
        refresh();
        super.onResume();
        TalkbangSearchUserManager.getInstance().addUserInfoListener(this);
        TalkbangUserInfoManager.getInstance().addUserInfoLoadListener(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        TalkbangSearchUserManager.getInstance().removeUserInfoListener(this);
        TalkbangUserInfoManager.getInstance().removeUserInfoLoadListener(this);
    }

    private void refresh() {
    	loadData();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver from onCreate, and clears the static reference so it does not
		// outlive this screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupChangeReceiver);
		instance = null;
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onSearchUserSucceeded(List<TalkbangUserProfile> profilelist) {
		Log.i(TAG, "onSearchUserSucceeded");
		// Takes the manager's list as is and builds a new adapter over it; row clicks then read
		// from this adapter through the profileAdapter field.
		this.profilelist = profilelist;
		profileAdapter = new TalkbangProfileAdapter(this,1,this.profilelist);
		userListView.setAdapter(profileAdapter);
		profileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSearchUserFailed() {
		Toast.makeText(TalkbangSearchPartnerActivity.this, R.string.toast_search_user_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onGetUserInfoSucceeded(TalkbangUserProfile profile) {
		// The updated profile is not read; the current rows are simply redrawn.
		profileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGetUserInfoFailed(String easemob_username) {
		Toast.makeText(TalkbangSearchPartnerActivity.this, R.string.toast_load_profile_failed, Toast.LENGTH_SHORT).show();
	}

}
