/*
 * Queries a user's account balance and requests a prepay id for a payment order, both as POST
 * requests through TalkbangNetworkManager.doPostData, and broadcasts each result to every
 * registered UserAccountListener. getInstance must run before listeners are added, because it
 * creates the shared listener list along with the single instance. Each request pairs a success
 * callback, which requires errno 0 and reads one field from result, with an error callback for
 * transport failures. Every failure path ends in one of the two notify methods.
 */
package com.cymetec.talkbang.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkbangUserAccountManager {
	protected static final String TAG = "UserAccountManager";

	private static final String SERVICE_GET_REMAINDER = "getremainder";
	private static final String SERVICE_GET_PREPAYID = "getWxOrder";

	private static TalkbangUserAccountManager instance;

	/**
	 * Shared by both requests, so every listener receives both balance and prepay-id callbacks,
	 * whichever call triggered them.
	 */
	private static List<UserAccountListener> listenerList;

	public static TalkbangUserAccountManager getInstance() {
		if (instance == null) {
			instance = new TalkbangUserAccountManager();
			listenerList = new ArrayList<UserAccountListener>();
		}

		return instance;
	}

	public interface UserAccountListener {
		void onGetAccountSucceeded(double remainder);

		void onGetAccountFailed();

		void onGetPrePayIdSucceeded(String prePayId);

		void onGetPrePayIdFailed();
	}

	/**
	 * A listener that is already present is ignored, so each one is notified once per event.
	 */
	public void addUserInfoListener(UserAccountListener lis) {
		if (listenerList.contains(lis)) {
			return;
		}

		listenerList.add(lis);
	}

	public void removeUserInfoListener(UserAccountListener lis) {
		listenerList.remove(lis);
	}

	/**
	 * type and totalFee are sent unchanged: (1, 500) gives {type:1, total_fee:500}. The result
	 * arrives later through onGetPrePayIdSucceeded or onGetPrePayIdFailed.
	 */
	public void getPrePayId(int type, int totalFee) {

		Map<String, Integer> paramMap = new HashMap<String, Integer>();
		paramMap.put("type", type);
		paramMap.put("total_fee", totalFee);

		JSONObject params = new JSONObject(paramMap);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					Log.i(TAG, "get prepay id failed");
					notifyGetPrePayIdFailed();
					return;
				}
				
				try {
					// A nonzero errno, a missing result object or a missing prepay_id all end in
					// notifyGetPrePayIdFailed.
					int errno = response.getInt("errno");
					if (errno != 0) {
						Log.i(TAG, "get prepay id failed with errno: " + errno);
						notifyGetPrePayIdFailed();
						return;
					}

					Log.i(TAG, "get prepay id succeeded");
					JSONObject result = response.getJSONObject("result");
					String prePayId = result.getString("prepay_id");

					for (UserAccountListener lis : listenerList) {
						lis.onGetPrePayIdSucceeded(prePayId);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					notifyGetPrePayIdFailed();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "get prepay id failed");
				if (error != null) {
					Log.e(TAG, error.toString());
				}

				notifyGetPrePayIdFailed();
			}
		};

		TalkbangNetworkManager.getInstance().doPostData(SERVICE_GET_PREPAYID,
				params, success, error);

	}

	/**
	 * Returns at once. The balance arrives later as the double result.remainder through
	 * onGetAccountSucceeded, or a failure arrives through onGetAccountFailed.
	 */
	public void getUserAccountInfo(int uid) {

		Map<String, Integer> paramMap = new HashMap<String, Integer>();
		paramMap.put("uid", uid);

		JSONObject params = new JSONObject(paramMap);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					Log.i(TAG, "get user account info failed");
					notifyGetAccountFailed();
					return;
				}

				try {
					int errno = response.getInt("errno");
					if (errno != 0) {
						Log.i(TAG, "get user account failed with errno: "
								+ errno);
						notifyGetAccountFailed();
						return;
					}

					Log.i(TAG, "get user account succeeded");
					JSONObject result = response.getJSONObject("result");
					double remainder = result.getDouble("remainder");

					for (UserAccountListener lis : listenerList) {
						lis.onGetAccountSucceeded(remainder);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					notifyGetAccountFailed();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "get user account failed");
				if (error != null) {
					Log.e(TAG, error.toString());
				}

				notifyGetAccountFailed();
			}
		};

		TalkbangNetworkManager.getInstance().doPostData(SERVICE_GET_REMAINDER,
				params, success, error);

	}

	/**
	 * Reached from the null-body, errno, parse and transport failure paths of getUserAccountInfo.
	 */
	private void notifyGetAccountFailed() {
		for (UserAccountListener lis : listenerList) {
			lis.onGetAccountFailed();
		}
	}

	/**
	 * Reached from the null-body, errno, parse and transport failure paths of getPrePayId.
	 */
	private void notifyGetPrePayIdFailed() {
		for (UserAccountListener lis : listenerList) {
			lis.onGetPrePayIdFailed();
		}
	}
}
