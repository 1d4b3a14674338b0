/*
 * Performs account and wechat logins against the app server and reports the results to registered
 * listeners. Each login posts a JSON body through TalkbangNetworkManager. On errno 0 it stores the
 * returned auth_token, parses the result into a TalkbangUserProfile, saves it through
 * TalkbangProfileManager and fires the matching success callback. A null response, a nonzero
 * errno, a JSON error or a network error fires the matching failure callback instead. The service
 * name passed to the notify helpers selects which callback pair runs.
 */
package com.cymetec.talkbang.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkbangAuthManager {
    protected static final String TAG = "TalkbangAuthManager";
    private static final String SERVICE_LOGIN_ACCOUNT = "login";
    private static final String SERVICE_LOGIN_WECHAT = "loginwechat";
    private static TalkbangAuthManager instance = null;
    /**
     * Created alongside the instance in getInstance, so it is null until getInstance has run once.
     */
    private static List<AuthListener> listenerList;

    public interface AuthListener {
        void onLoginAccountSucceeded(TalkbangUserProfile profile, String newToken);
        void onLoginAccountFailed(String error);
        void onLoginWechatSucceeded(TalkbangUserProfile profile, String authStr, String newToken);
        void onLoginWechatFailed(String error);
    }

    /**
     * Creates the instance and its empty listener list on the first call. Later calls return that
     * same instance.
     */
    public static TalkbangAuthManager getInstance() {
        if (null == instance) {
            instance = new TalkbangAuthManager();
            listenerList = new ArrayList<>();
        }

        return instance;
    }

    /**
     * A listener already in the list (by equals) is not added again, so it receives each event
     * once.
     */
    public void addUserInfoListener(AuthListener listener) {
        if (listenerList.contains(listener))
            return;

        listenerList.add(listener);
    }

    public void removeUserInfoListener(AuthListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Any service other than SERVICE_LOGIN_WECHAT is treated as an account login, so only the
     * account callbacks run for it.
     */
    private void notifyFailed(String error, String service) {
        if (service.contentEquals(SERVICE_LOGIN_WECHAT)) {
            for (AuthListener listener: listenerList) {
                listener.onLoginWechatFailed(error);
            }
        } else {
            for (AuthListener listener: listenerList) {
                listener.onLoginAccountFailed(error);
            }
        }
    }

    /**
     * authStr reaches only the wechat success callback. Account listeners get just the profile and
     * the token.
     */
    private void notifySucceed(TalkbangUserProfile profile, String authStr, String newToken, String service) {
        if (service.contentEquals(SERVICE_LOGIN_WECHAT)) {
            for (AuthListener listener: listenerList) {
                listener.onLoginWechatSucceeded(profile, authStr, newToken);
            }
        } else {
            for (AuthListener listener: listenerList) {
                listener.onLoginAccountSucceeded(profile, newToken);
            }
        }
    }

    /**
     * Posts username and authstring to the login service. auth_str is final so the response
     * callback can return it to listeners on success.
     */
    public void do_speakbang_login_account(String username, final String auth_str) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("username", username);
        msg.put("authstring", auth_str);
        JSONObject jsonobj = new JSONObject(msg);

        TalkbangNetworkManager.getInstance().doPostData(SERVICE_LOGIN_ACCOUNT, jsonobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (null == response) {
                        notifyFailed("no response or server error occured!", SERVICE_LOGIN_ACCOUNT);
                        return;
                    }

                    // A nonzero errno produces the same message as a null response, so listeners
                    // see no difference between the two.
                    int errno = response.getInt("errno");
                    if (errno != 0) {
                        notifyFailed("no response or server error occured!", SERVICE_LOGIN_ACCOUNT);
                        return;
                    }

                    JSONObject result = response.getJSONObject("result");
                    String token = result.getString("auth_token");

                    /* set auth token to vollery singleton */
                    TalkbangJsonObjectRequest.updateToken(token);

                    // The token is stored before the profile is parsed, so it stays set even when
                    // parsing fails and a failure is reported.
                    TalkbangUserProfile profile = getProfileFromJson(result, SERVICE_LOGIN_ACCOUNT);
                    if (null == profile) {
                        notifyFailed("parse error!", SERVICE_LOGIN_ACCOUNT);
                        return;
                    }

                    // The profile is saved before listeners are told of success.
                    TalkbangProfileManager.getInstance().saveOrUpdateProfile(profile);
                    notifySucceed(profile, auth_str, token, SERVICE_LOGIN_ACCOUNT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyFailed(e.toString(), SERVICE_LOGIN_ACCOUNT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                notifyFailed(error.toString(), SERVICE_LOGIN_ACCOUNT);
            }
        });
    }

    /**
     * The caller supplies the whole request body. Unlike the account login, the auth string
     * returned to listeners comes from the server's authentication_string field.
     */
    public void do_speakbang_login_wechat(Map<String, Object> msg) {
        JSONObject jsonobj = new JSONObject(msg);

        TalkbangNetworkManager.getInstance().doPostData(SERVICE_LOGIN_WECHAT, jsonobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (null == response) {
                        notifyFailed("no response or server error occured!", SERVICE_LOGIN_WECHAT);
                        return;
                    }

                    int errno = response.getInt("errno");
                    if (errno != 0) {
                        notifyFailed("no response or server error occured!", SERVICE_LOGIN_WECHAT);
                        return;
                    }

                    JSONObject result = response.getJSONObject("result");
                    String token = result.getString("auth_token");

                    /* set auth token to vollery singleton */
                    TalkbangJsonObjectRequest.updateToken(token);

                    // A missing authentication_string throws into the catch below, after the token
                    // has already been stored.
                    String auth_str = result.getString("authentication_string");

                    TalkbangUserProfile profile = getProfileFromJson(result, SERVICE_LOGIN_WECHAT);
                    if (null == profile) {
                        notifyFailed("parse error!", SERVICE_LOGIN_WECHAT);
                        return;
                    }

                    TalkbangProfileManager.getInstance().saveOrUpdateProfile(profile);
                    notifySucceed(profile, auth_str, token, SERVICE_LOGIN_WECHAT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyFailed(e.toString(), SERVICE_LOGIN_WECHAT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                notifyFailed(error.toString(), SERVICE_LOGIN_WECHAT);
            }
        });
    }

    /**
     * Reads easemob_userid, userid and user_type from the top level and the remaining fields from
     * the nested user_info object. For wechat logins, authentication_string must also be present.
     * Any missing or mistyped field makes it return null, which callers report as "parse error!".
     */
    private TalkbangUserProfile getProfileFromJson(JSONObject object, String service) {
        String easemobid;
        String authstr;
        int uid;
        int type;
        int gender;
        String nick_name, avatar, nationality, signature, txt_introduce, audio_introduce;

        try {
            easemobid = object.getString("easemob_userid");

            if (service.contentEquals(SERVICE_LOGIN_WECHAT)) {
                authstr = object.getString("authentication_string");
            }

            uid = object.getInt("userid");

            type = object.getInt("user_type");

            JSONObject user_data = object.getJSONObject("user_info");

            gender = user_data.getInt("gender");
            nick_name = user_data.getString("nick_name");
            avatar = user_data.getString("avatar");
            nationality = user_data.getString("nationality");
            signature = user_data.getString("signature");
            txt_introduce = user_data.getString("txt_introduction");
            audio_introduce = user_data.getString("audio_introduction");

            TalkbangUserProfile profile = new TalkbangUserProfile();
            profile.setUid(uid);
            profile.setGender(gender);
            profile.setUser_type(type);
            profile.setNick_name(nick_name);
            profile.setAvatar(avatar);
            profile.setEasemob_username(easemobid);
            profile.setSignature(signature);
            profile.setNationality(nationality);
            profile.setTxt_introduction(txt_introduce);
            profile.setAudio_introduction(audio_introduce);

            return profile;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
