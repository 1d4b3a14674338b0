/*
 * Talks to the server about user profiles and user types, and reports each outcome to listeners
 * that callers register. A single shared instance is created by getInstance, which also creates
 * the four static listener lists. Each request method builds a parameter map, turns it into a
 * JSONObject and posts it through TalkbangNetworkManager.doPostData with a success callback and an
 * error callback. Those callbacks check the server's errno and either fan a success out to the
 * matching list or call a notify helper that fans out the failure. A profile fetch also parses the
 * reply into a TalkbangUserProfile, turns empty or "null" strings into null, and stores it through
 * TalkbangProfileManager before telling load listeners.
 */
package com.cymetec.talkbang.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户详细信息管理类
 */
public class TalkbangUserInfoManager {

    /**
     * Log tag shared by every Log call in this class, including those inside the anonymous Volley
     * callbacks.
     */
    protected static final String TAG = "TalkbangUserInfoManager";

    // 保存用户资料的service名称
    private static final String SERVICE_SAVE_PROFILE = "updateuserinfo";
    // 根据环信用户名从服务器获取用户详细信息的service名称
    private static final String SERVICE_GET_PROFILE = "getuserinfo_byeasemobname";
    // 保存用户类型（普通用户or老师）详细信息的service名称
    private static final String SERVICE_UPDATE_USER_TYPE = "updateusertype";
    //申请成为老师的service名称
    private static final String SERVICE_APPLY_TO_BE_TEACHER = "applytobeteacher";

    /**
     * Created on the first getInstance call and reused after that; all callers share it and its
     * listener lists.
     */
    private static TalkbangUserInfoManager instance = null;
    /**
     * The listener lists are static and are only allocated inside getInstance, together with the
     * instance, so they exist once an instance has been obtained there.
     */
    private static List<UserInfoLoadListener> loadListenerList;
    private static List<UserInfoSaveListener> saveListenerList;
    private static List<UserTypeSaveListener> saveUserTypeListenerList;
    private static List<TeacherApplicationListener> applyTeacherListenerList;

    /**
     * The first call creates the instance and all four lists. Later calls return the same object
     * without touching the lists, so registered listeners survive.
     */
    public static TalkbangUserInfoManager getInstance() {
        if (instance == null) {
            instance = new TalkbangUserInfoManager();
            loadListenerList = new ArrayList<>();
            saveListenerList = new ArrayList<>();
            saveUserTypeListenerList = new ArrayList<>();
            applyTeacherListenerList = new ArrayList<>();
        }
        return instance;
    }

    /**
     * On success, load listeners get the parsed profile. On failure they get the username that was
     * asked for, so a listener can tell which of several pending fetches failed.
     */
    public interface UserInfoLoadListener {
        void onGetUserInfoSucceeded(TalkbangUserProfile loadedProfile);

        void onGetUserInfoFailed(String easemobUsername);
    }

    /**
     * contains() uses equals, so adding the same listener twice is ignored and it is called once
     * per outcome, not twice.
     */
    public void addUserInfoLoadListener(UserInfoLoadListener listener) {
        if (loadListenerList.contains(listener)) {
            return;
        }
        loadListenerList.add(listener);
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeUserInfoLoadListener(UserInfoLoadListener listener) {
        loadListenerList.remove(listener);
    }

    /**
     * Neither callback carries data; a listener only learns whether the last reported save worked.
     */
    public interface UserInfoSaveListener {
        void onSaveUserInfoSucceeded();

        void onSaveUserInfoFailed();
    }

    public void addUserInfoSaveListener(UserInfoSaveListener listener) {
        if (saveListenerList.contains(listener)) {
            return;
        }
        saveListenerList.add(listener);
    }

    public void removeUserInfoSaveListener(UserInfoSaveListener listener) {
        saveListenerList.remove(listener);
    }

    /**
     * Fired by saveUserType; like the profile-save listener, it carries no detail about the
     * failure.
     */
    public interface UserTypeSaveListener {
        void onSaveUserTypeSucceeded();

        void onSaveUserTypeFailed();
    }

    public void addUserTypeSaveListener(UserTypeSaveListener listener) {
        if (saveUserTypeListenerList.contains(listener))
            return;
        saveUserTypeListenerList.add(listener);
    }

    public void removeUserTypeSaveListener(UserTypeSaveListener listener) {
        saveUserTypeListenerList.remove(listener);
    }

    /**
     * Fired by applyToBeTeacher, which is the only request here that can pass a server message
     * back on failure.
     */
    public interface TeacherApplicationListener {
        void onApplicationSubmitSucceeded();

        /**
         * errorMessage is null unless the server returned a nonzero errno together with a result
         * object holding msgString.
         */
        void onApplicationSubmitFailed(String errorMessage);
    }

    public void addApplyTeacherListener(TeacherApplicationListener listener) {
        if (applyTeacherListenerList.contains(listener)) {
            return;
        }
        applyTeacherListenerList.add(listener);
    }

    public void removeApplyTeacherListener(TeacherApplicationListener listener) {
        applyTeacherListenerList.remove(listener);
    }

    /**
     * Sends the editable profile fields for the user identified by uid. easemob_username is always
     * put in the map, but each of the other text fields goes in only when it is non-null and
     * non-empty. An empty nick name is therefore left out instead of being sent as "". Gender,
     * user type and video introduction are never sent by this method.
     */
    public void saveUserProfile(TalkbangUserProfile talkbangUserProfile) {
        Map<String, Object> userInfoDic = new HashMap<>();
        userInfoDic.put("easemob_username", talkbangUserProfile.getEasemob_username());
        if (talkbangUserProfile.getNick_name() != null && !talkbangUserProfile.getNick_name().isEmpty()) {
            userInfoDic.put("nick_name", talkbangUserProfile.getNick_name());
        }
        if (talkbangUserProfile.getNationality() != null && !talkbangUserProfile.getNationality().isEmpty()) {
            userInfoDic.put("nationality", talkbangUserProfile.getNationality());
        }
        if (talkbangUserProfile.getResidency() != null && !talkbangUserProfile.getResidency().isEmpty()) {
            userInfoDic.put("residency", talkbangUserProfile.getResidency());
        }
        if (talkbangUserProfile.getSignature() != null && !talkbangUserProfile.getSignature().isEmpty()) {
            userInfoDic.put("signature", talkbangUserProfile.getSignature());
        }
        if (talkbangUserProfile.getAvatar() != null && !talkbangUserProfile.getAvatar().isEmpty()) {
            userInfoDic.put("avatar", talkbangUserProfile.getAvatar());
        }
        if (talkbangUserProfile.getTxt_introduction() != null && !talkbangUserProfile.getTxt_introduction().isEmpty()) {
            userInfoDic.put("txt_introduction", talkbangUserProfile.getTxt_introduction());
        }
        if (talkbangUserProfile.getAudio_introduction() != null && !talkbangUserProfile.getAudio_introduction().isEmpty()) {
            userInfoDic.put("audio_introduction", talkbangUserProfile.getAudio_introduction());
        }

        // The body sent has this shape: {"uid": 12, "user_info_version": "1", "user_info_dic":
        // {"easemob_username": ..., "nick_name": ...}}.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", talkbangUserProfile.getUid());
        params.put("user_info_version", "1");
        params.put("user_info_dic", userInfoDic);

        // The nested userInfoDic map becomes a nested JSON object under user_info_dic when the
        // JSONObject is built from the map.
        JSONObject jsonRequest = new JSONObject(params);

        // 创建保存用户信息完成的监听器
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null body from Volley is treated the same as a server-side failure.
                if (response == null) {
                    Log.i(TAG, "save user profile failed");
                    notifySaveFailed();
                    return;
                }
                try {
                    // getInt throws JSONException if errno is missing or not numeric, and the
                    // catch below turns that into a failure. Each response therefore ends in
                    // exactly one success or one failure fan-out.
                    int errNo = response.getInt("errno");
                    if (errNo != 0) {
                        Log.i(TAG, "save user profile failed with errno: " + errNo);
                        notifySaveFailed();
                        return;
                    }
                    Log.i(TAG, "save user profile succeeded");
                    // Success is reported only when errno is exactly 0. Any other value, positive
                    // or negative, goes to the failure path above.
                    for (Iterator<UserInfoSaveListener> it = saveListenerList.iterator(); it.hasNext(); ) {
                        UserInfoSaveListener listener = it.next();
                        listener.onSaveUserInfoSucceeded();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifySaveFailed();
                }
            }
        };
        // 创建保存用户信息失败的监听器
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for transport-level failures, for example a timeout or a bad
                // HTTP status. The error is only logged when it is non-null, but listeners are
                // told either way.
                Log.e(TAG, "save user info failed");
                if (error != null)
                    Log.e(TAG, error.toString());
                notifySaveFailed();
            }
        };

        // The request is asynchronous and the callbacks read the listener list only when the
        // response arrives. A listener added after this call but before the reply still gets
        // notified, and one removed by then does not.
        TalkbangNetworkManager.getInstance()
                .doPostData(SERVICE_SAVE_PROFILE, jsonRequest, successListener, errorListener);    // 请求服务
    }

    /**
     * Shared by every failure path of saveUserProfile: null body, nonzero errno, bad JSON and
     * Volley error.
     */
    private void notifySaveFailed() {
        for (Iterator<UserInfoSaveListener> it = saveListenerList.iterator(); it.hasNext(); ) {
            UserInfoSaveListener listener = it.next();
            listener.onSaveUserInfoFailed();
        }
    }

    /**
     * msg is passed through unchanged, so listeners must handle null; only the nonzero-errno path
     * with a result object supplies text.
     */
    private void notifyApplyFailed(String msg) {
        for (Iterator<TeacherApplicationListener> it = applyTeacherListenerList.iterator(); it.hasNext(); ) {
            TeacherApplicationListener listener = it.next();
            listener.onApplicationSubmitFailed(msg);
        }
    }

    /**
     * Asks the server for the profile of one Easemob user. from_uid and user_info_version are sent
     * as the fixed strings "1". The parameter is final because both callbacks capture it and pass
     * it back to listeners on failure.
     */
    public void getProfileFromServer(final String easemobUsername) {
        Map<String, Object> params = new HashMap<>();
        params.put("easemob_username", easemobUsername);
        params.put("from_uid", "1");
        params.put("user_info_version", "1");

        JSONObject jsonRequest = new JSONObject(params);

        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    Log.i(TAG, "get user profile failed");
                    notifyGetFailed(easemobUsername);
                    return;
                } else {
                    try {
                        // A nonzero errno means failure even if a result object is present;
                        // nothing is parsed or stored in that case.
                        int errNo = response.getInt("errno");
                        if (errNo != 0) {
                            Log.i(TAG, "get user profile failed with errno: " + errNo);
                            notifyGetFailed(easemobUsername);
                            return;
                        }
                        // 解析返回的资料
                        JSONObject jsonResult = response.getJSONObject("result");
                        JSONObject jsonUserInfo = jsonResult.getJSONObject("userInfo");
                        String nickName = jsonUserInfo.getString("nick_name");
                        String avatar = jsonUserInfo.getString("avatar");
                        String strEasemobUsername = jsonUserInfo.getString("easemob_username");         // 环信用户名
                        String nationality = jsonUserInfo.getString("nationality");                     // 老家所在地
                        String residency = jsonUserInfo.getString("residency");                         // 所住地
                        String signature = jsonUserInfo.getString("signature");                         // 用户签名
                        String txtIntroduction = jsonUserInfo.getString("txt_introduction");            // TXT简介
                        String audioIntroduction = jsonUserInfo.getString("audio_introduction");        // 语音简介
                        String videoIntroduction = jsonUserInfo.getString("video_introduction");        // 视频简介
                        int gender = jsonUserInfo.getInt("gender");
                        int uid = jsonUserInfo.getInt("uid");
                        // user_type is read from the result object, not from userInfo, unlike
                        // every other field here.
                        int userType = jsonResult.getInt("user_type");

                        // 提取保存必要信息
                        String strNickName = null;
                        if (!isStringEmpty(nickName)) {
                            strNickName = nickName;
                        }
                        String strAvatar = null;
                        if (!isStringEmpty(avatar)) {
                            strAvatar = avatar;
                        }
                        String strNationality = null;
                        if (!isStringEmpty(nationality)) {
                            strNationality = nationality;
                        }
                        String strResidency = null;
                        if (!isStringEmpty(residency)) {
                            strResidency = residency;
                        }
                        String strSignature = null;
                        if (!isStringEmpty(signature)) {
                            strSignature = signature;
                        }
                        String strTxtIntroduction = null;
                        if (!isStringEmpty(txtIntroduction)) {
                            strTxtIntroduction = txtIntroduction;
                        }
                        String strAudioIntroduction = null;
                        if (!isStringEmpty(audioIntroduction)) {
                            strAudioIntroduction = audioIntroduction;
                        }
                        String strVideoIntroduction = null;
                        if (!isStringEmpty(videoIntroduction)) {
                            strVideoIntroduction = videoIntroduction;
                        }

                        // 组织TalkbangUserProfile
                        TalkbangUserProfile talkbangUserProfile = new TalkbangUserProfile();
                        talkbangUserProfile.setUid(uid);
                        talkbangUserProfile.setUser_type(userType);
                        talkbangUserProfile.setNick_name(strNickName);
                        talkbangUserProfile.setAvatar(strAvatar);
                        talkbangUserProfile.setGender(gender);
                        talkbangUserProfile.setNationality(strNationality);
                        talkbangUserProfile.setSignature(strSignature);
                        talkbangUserProfile.setResidency(strResidency);
                        talkbangUserProfile.setTxt_introduction(strTxtIntroduction);
                        talkbangUserProfile.setAudio_introduction(strAudioIntroduction);
                        talkbangUserProfile.setVideo_introduction(strVideoIntroduction);
                        // The username is lowercased and not normalised like the other fields, so
                        // a stored profile for "Alice" has "alice". getString does not return null
                        // here, because a missing key throws before this line.
                        talkbangUserProfile.setEasemob_username(strEasemobUsername.toLowerCase());

                        // 保存用户资料到本地
                        TalkbangProfileManager.getInstance().saveOrUpdateProfile(talkbangUserProfile);
                        Log.i(TAG, "get user profile succeeded");

                        // 触发所有监听的回调
                        for (Iterator<UserInfoLoadListener> it = loadListenerList.iterator(); it.hasNext(); ) {
                            UserInfoLoadListener listener = it.next();
                            listener.onGetUserInfoSucceeded(talkbangUserProfile);
                        }
                        // Returning here keeps the success path from falling through to the
                        // failure notification at the end of onResponse.
                        return;

                    } catch (JSONException e) {
                        // After a JSONException, control leaves the else branch and reaches the
                        // notifyGetFailed call below. That call is the only one for this case.
                        Log.e(TAG, e.toString());
                    }
                }
                // Only reached after a JSONException; the null-body and nonzero-errno paths return
                // earlier.
                notifyGetFailed(easemobUsername);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error only skips logging; the failure is still reported with the
                // requested username.
                if (error != null) {
                    Log.i(TAG, "get user profile failed");
                    Log.e(TAG, error.toString());
                }
                notifyGetFailed(easemobUsername);
            }
        };

        TalkbangNetworkManager.getInstance()
                .doPostData(SERVICE_GET_PROFILE, jsonRequest, successListener, errorListener);        // 请求服务
    }

    /**
     * Same fan-out as the other notify helpers, but it passes the username so each load listener
     * can match the failure to its own request.
     */
    private void notifyGetFailed(String easemobUsername) {
        for (Iterator<UserInfoLoadListener> it = loadListenerList.iterator(); it.hasNext(); ) {
            UserInfoLoadListener listener = it.next();
            listener.onGetUserInfoFailed(easemobUsername);
        }
    }

    // To save user type on server
    public void saveUserType(int uid, int userType) {
        // The body is just {"uid": ..., "user_type": ...}. The int values are sent as JSON
        // numbers, unlike user_info_version elsewhere, which is a string.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("user_type", userType);

        JSONObject jsonRequest = new JSONObject(params);

        // 创建保存用户信息完成的监听器
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The callback logic matches saveUserProfile, including its log text, but results
                // go only to the user-type listener list.
                if (response == null) {
                    Log.i(TAG, "save user profile failed");
                    notifySaveUserTypeFailed();
                    return;
                }
                try {
                    // As with the other saves, only errno 0 counts as success, and a missing errno
                    // ends in the catch below.
                    int errNo = response.getInt("errno");
                    if (errNo != 0) {
                        Log.i(TAG, "save user profile failed with errno: " + errNo);
                        notifySaveUserTypeFailed();
                        return;
                    }
                    Log.i(TAG, "save user profile succeeded");
                    for (Iterator<UserTypeSaveListener> it = saveUserTypeListenerList.iterator(); it.hasNext(); ) {
                        UserTypeSaveListener listener = it.next();
                        listener.onSaveUserTypeSucceeded();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifySaveUserTypeFailed();
                }
            }
        };
        // 创建保存用户信息失败的监听器
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "save user info failed");
                if (error != null)
                    Log.e(TAG, error.toString());
                // Called even when error is null, so listeners always hear about a failed request.
                notifySaveUserTypeFailed();
            }
        };

        TalkbangNetworkManager.getInstance()
                .doPostData(SERVICE_UPDATE_USER_TYPE, jsonRequest, successListener, errorListener);        // 请求服务
    }

    /**
     * Used by the null-body, nonzero-errno, JSON-exception and Volley-error paths of saveUserType.
     */
    private void notifySaveUserTypeFailed() {
        for (Iterator<UserTypeSaveListener> it = saveUserTypeListenerList.iterator(); it.hasNext(); ) {
            UserTypeSaveListener listener = it.next();
            listener.onSaveUserTypeFailed();
        }
    }

    /**
     * Builds the same body as saveUserProfile, with the same non-empty filtering of optional
     * fields, but posts it to the teacher-application service. Results go only to
     * TeacherApplicationListener instances.
     */
    public void applyToBeTeacher(TalkbangUserProfile talkbangUserProfile) {
        Map<String, Object> userInfoDic = new HashMap<>();
        userInfoDic.put("easemob_username", talkbangUserProfile.getEasemob_username());
        if (talkbangUserProfile.getNick_name() != null && !talkbangUserProfile.getNick_name().isEmpty()) {
            userInfoDic.put("nick_name", talkbangUserProfile.getNick_name());
        }
        if (talkbangUserProfile.getNationality() != null && !talkbangUserProfile.getNationality().isEmpty()) {
            userInfoDic.put("nationality", talkbangUserProfile.getNationality());
        }
        if (talkbangUserProfile.getResidency() != null && !talkbangUserProfile.getResidency().isEmpty()) {
            userInfoDic.put("residency", talkbangUserProfile.getResidency());
        }
        if (talkbangUserProfile.getSignature() != null && !talkbangUserProfile.getSignature().isEmpty()) {
            userInfoDic.put("signature", talkbangUserProfile.getSignature());
        }
        if (talkbangUserProfile.getAvatar() != null && !talkbangUserProfile.getAvatar().isEmpty()) {
            userInfoDic.put("avatar", talkbangUserProfile.getAvatar());
        }
        if (talkbangUserProfile.getTxt_introduction() != null && !talkbangUserProfile.getTxt_introduction().isEmpty()) {
            userInfoDic.put("txt_introduction", talkbangUserProfile.getTxt_introduction());
        }
        if (talkbangUserProfile.getAudio_introduction() != null && !talkbangUserProfile.getAudio_introduction().isEmpty()) {
            userInfoDic.put("audio_introduction", talkbangUserProfile.getAudio_introduction());
        }

        Map<String, Object> params = new HashMap<>();
        params.put("uid", talkbangUserProfile.getUid());
        params.put("user_info_version", "1");
        params.put("user_info_dic", userInfoDic);

        JSONObject jsonRequest = new JSONObject(params);

        // 创建保存用户信息完成的监听器
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    Log.i(TAG, "save user profile failed");
                    notifyApplyFailed(null);
                    return;
                }
                try {
                    int errNo = response.getInt("errno");
                    // On failure, the server's message is taken from result.msgString when a
                    // result object exists. If result is there but msgString is missing, getString
                    // throws, and the catch reports failure with a null message instead.
                    if (errNo != 0) {
                        String strErrorMsg = null;
                        if (response.has("result")) {
                            JSONObject jsonResult = response.getJSONObject("result");
                            strErrorMsg = jsonResult.getString("msgString");
                        }
                        Log.i(TAG, "save user profile failed with errno: " + errNo);

                        notifyApplyFailed(strErrorMsg);
                        return;
                    }
                    Log.i(TAG, "save user profile succeeded");
                    // A submission counts as accepted only on errno 0.
                    for (Iterator<TeacherApplicationListener> it = applyTeacherListenerList.iterator(); it.hasNext(); ) {
                        TeacherApplicationListener listener = it.next();
                        listener.onApplicationSubmitSucceeded();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyApplyFailed(null);
                }
            }
        };
        // 创建保存用户信息失败的监听器
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "save user info failed");
                if (error != null)
                    Log.e(TAG, error.toString());
                // Transport failures never carry a server message, so listeners get null here.
                notifyApplyFailed(null);
            }
        };

        TalkbangNetworkManager.getInstance()
                .doPostData(SERVICE_APPLY_TO_BE_TEACHER, jsonRequest, successListener, errorListener);    // 请求服务
    }

    /**
     * Returns true for null, for "" and for the literal text "null", for example the result of
     * getString on a JSON null. Whitespace is not trimmed, so " " counts as content and is kept.
     */
    private boolean isStringEmpty(String str) {
        if (str == null) {
            return true;
        }
        if (str.isEmpty()) {
            return true;
        }
        if (str.contentEquals("null")) {
            return true;
        }
        return false;
    }


}
