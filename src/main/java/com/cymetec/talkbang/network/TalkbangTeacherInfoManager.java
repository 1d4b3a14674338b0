/*
 * Fetches and updates a teacher's profile, meaning an activation flag and per-second, per-minute
 * and per-hour prices, through POST requests sent by TalkbangNetworkManager.doPostData, and
 * reports each outcome to every registered TeacherInfoListener. getInstance must be called first,
 * because it creates both the single instance and the shared listener list. Each request pairs a
 * success callback, which checks errno and parses the result object, with an error callback for
 * transport failures. Both kinds of failure go to notifyGetFailed or notifySaveFailed. Results are
 * broadcast, so every listener hears about every request, not only about the one its caller
 * started.
 */
package com.cymetec.talkbang.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymetec.talkbang.parse.TalkbangTeacherInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkbangTeacherInfoManager {
	protected static final String TAG = "TeacherInfoManager";

	private static final String SERVICE_GET_TEACHER_INFO = "getteacherinfo";
	private static final String SERVICE_UPDATE_TEACHER_INFO = "updateteacherinfo";

	/**
	 * Created lazily by getInstance, and the listener list is created in the same step.
	 */
	private static TalkbangTeacherInfoManager instance;

	private static List<TeacherInfoListener> listenerList;

	public static TalkbangTeacherInfoManager getInstance() {
		if (instance == null) {
			instance = new TalkbangTeacherInfoManager();
			listenerList = new ArrayList<TeacherInfoListener>();
		}

		return instance;
	}

	/**
	 * Callbacks go to all registered listeners. The save callbacks carry the server's
	 * update_result, which is 0 when the response could not be read or the request failed in
	 * transport.
	 */
	public interface TeacherInfoListener {
		void onGetTeacherInfoSucceeded(TalkbangTeacherInfo teacherInfo);

		void onGetTeacherInfoFailed();

		void onSaveTeacherInfoSucceeded(int uid, int updateResult);

		void onSaveTeacherInfoFailed(int updateResult);
	}

	/**
	 * contains uses equals, so a duplicate registration is ignored and each listener is called
	 * once per event.
	 */
	public void addUserInfoListener(TeacherInfoListener lis) {
		if (listenerList.contains(lis)) {
			return;
		}

		listenerList.add(lis);
	}

	public void removeUserInfoListener(TeacherInfoListener lis) {
		listenerList.remove(lis);
	}

	/**
	 * Asynchronous: it returns once the request is handed to the network manager, and the outcome
	 * arrives only through listener callbacks.
	 */
	public void getTeacherInfo(int fromUid, int teacherUid) {

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A null body is handled like a server failure, so listeners still get a failure
				// callback.
				if (response == null) {
					Log.i(TAG, "get teacher info failed");
					notifyGetFailed();
					return;
				}

				try {
					// Any nonzero errno is a server-side failure. A missing errno, result or field
					// throws JSONException, which also ends in notifyGetFailed.
					int errno = response.getInt("errno");
					if (errno != 0) {
						Log.i(TAG, "get teacher info failed with errno: "
								+ errno);
						notifyGetFailed();
						return;
					}

					Log.i(TAG, "get teacher info succeeded");
					JSONObject result = response.getJSONObject("result");
					int uid = result.getInt("uid");

					boolean qualificationActivated = result
							.getBoolean("qualification_activated");
					double priceSecond = result.getDouble("price_second");
					double priceMinute = result.getDouble("price_minute");
					double priceHour = result.getDouble("price_hour");

					// One object is built, and the same instance is handed to every listener.
					TalkbangTeacherInfo teacherInfo = new TalkbangTeacherInfo();
					teacherInfo.setUid(uid);
					teacherInfo
							.setQualification_activated(qualificationActivated);
					teacherInfo.setPrice_hour(priceHour);
					teacherInfo.setPrice_minute(priceMinute);
					teacherInfo.setPrice_second(priceSecond);

					for (TeacherInfoListener lis : listenerList) {
						lis.onGetTeacherInfoSucceeded(teacherInfo);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					notifyGetFailed();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "get teacher info failed");
				if (error != null) {
					Log.e(TAG, error.toString());
				}

				notifyGetFailed();
			}
		};

		// Request body example: fromUid 5 and teacherUid 9 give {from_uid:5, teacher_uid:9,
		// teacher_info_version:1}, with the version always fixed at 1.
		Map<String, Integer> paramMap = new HashMap<String, Integer>();
		paramMap.put("from_uid", fromUid);
		paramMap.put("teacher_uid", teacherUid);
		paramMap.put("teacher_info_version", 1);

		JSONObject params = new JSONObject(paramMap);
		TalkbangNetworkManager.getInstance().doPostData(
				SERVICE_GET_TEACHER_INFO, params, success, error);

	}

	private void notifyGetFailed() {
		for (TeacherInfoListener lis : listenerList) {
			lis.onGetTeacherInfoFailed();
		}
	}

	public void saveTeacherInfo(final TalkbangTeacherInfo teacherInfo) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// No update_result can be read here, so 0 is reported.
				if (response == null) {
					Log.i(TAG, "save teacher info failed");
					notifySaveFailed(0);
					return;
				}

				try {
					int errno = response.getInt("errno");
					if (errno != 0) {
						Log.i(TAG, "save teacher info failed with errno: "
								+ errno);
						// On a nonzero errno, result.update_result is forwarded to listeners. If
						// result or update_result is absent, getJSONObject or getInt throws, and
						// the catch reports 0 instead.
						JSONObject result = response.getJSONObject("result");

						int updateResult = 0;
						if (result != null) {
							updateResult = result.getInt("update_result");
						}

						notifySaveFailed(updateResult);
						return;
					}

					JSONObject result = response.getJSONObject("result");
					int updateResult = result.getInt("update_result");

					Log.i(TAG, "save request succeeded");

					// The uid comes from the object passed to saveTeacherInfo, not from the
					// response.
					for (TeacherInfoListener lis : listenerList) {
						lis.onSaveTeacherInfoSucceeded(teacherInfo.getUid(),
								updateResult);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					notifySaveFailed(0);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "save teacher info failed");
				if (error != null) {
					Log.e(TAG, error.toString());
				}

				notifySaveFailed(0);
			}
		};

		// JSONObject.put rejects NaN or infinite prices with a JSONException. The catch below then
		// only logs, so no request is sent and no listener is notified.
		try {

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("uid", teacherInfo.getUid());
			paramMap.put("user_info_version", 1);

			{
				// Prices are nested as their own object under teacher_info_dic instead of being
				// flattened into the top-level parameters.
				JSONObject teacherInfoDic = new JSONObject();
				teacherInfoDic.put("price_hour", teacherInfo.getPrice_hour());
				teacherInfoDic
						.put("price_minute", teacherInfo.getPrice_minute());
				teacherInfoDic
						.put("price_second", teacherInfo.getPrice_second());

				paramMap.put("teacher_info_dic", teacherInfoDic);
			}

			JSONObject params = new JSONObject(paramMap);
			TalkbangNetworkManager.getInstance().doPostData(
					SERVICE_UPDATE_TEACHER_INFO, params, success, error);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void notifySaveFailed(int updateResult) {
		for (TeacherInfoListener lis : listenerList) {
			lis.onSaveTeacherInfoFailed(updateResult);
		}
	}
}
