/*
 * Reads and writes the chat user's profile through the back end. asyncGetUserInfo posts
 * "getuserinfo_byeasemobname" and turns the answer into an EaseUser for the callback.
 * updateCurrentUserNickName posts "updateuserinfo", waits on a future, and only then changes the
 * held profile. uploadUserAvatar writes the bytes to a cache file and passes its path to
 * AliyunOSSUtil. The first answers through callbacks; the other two block the calling thread.
 */
package com.cymetec.talkbang.parse;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.cymetec.talkbang.network.AliyunOSSUtil;
import com.cymetec.talkbang.network.TalkbangNetworkManager;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat user's nick name and avatar, kept on the back end.
 */
public class UserProfileManager {
    protected static final String TAG = "UserProfileManager";

    private final Context appContext;

    public UserProfileManager(Context context) {
        // Keeps the application context, so a manager held for the whole process by DemoHelper
        // does not keep an activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Answers the user's nick name and avatar from the back end, on the main thread.
     */
    public void asyncGetUserInfo(final String username, final EMValueCallBack<EaseUser> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("easemob_username", username);
        params.put("from_uid", "1");
        params.put("user_info_version", "1");
        TalkbangNetworkManager.getInstance().doPostData("getuserinfo_byeasemobname", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A non-zero errno is passed to the callback as the error code, and the rest
                    // of the answer is not read.
                    if (response.getInt("errno") != 0) {
                        callback.onError(response.getInt("errno"), "get user info failed");
                        return;
                    }
                    // The user fields sit under result.userInfo. A missing level throws
                    // JSONException, which becomes error -1.
                    JSONObject userInfo = response.getJSONObject("result").getJSONObject("userInfo");
                    EaseUser user = new EaseUser(username);
                    // isNull is checked first because getString on a JSON null answers the text
                    // "null", not null.
                    user.setNickname(userInfo.isNull("nick_name") ? null : userInfo.getString("nick_name"));
                    user.setAvatar(userInfo.isNull("avatar") ? null : userInfo.getString("avatar"));
                    callback.onSuccess(user);
                } catch (JSONException e) {
                    callback.onError(-1, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures also use code -1. String.valueOf turns a null error into the
                // text "null" instead of throwing.
                callback.onError(-1, String.valueOf(error));
            }
        });
    }

    /**
     * Blocks until the back end answers, so it is called from a worker thread.
     */
    public boolean updateCurrentUserNickName(String nickName) {
        // Uses the profile held for the signed-in chat user. If none is held, the method answers
        // false without sending a request.
        TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(EMClient.getInstance().getCurrentUser());
        if (profile == null) {
            return false;
        }
        Map<String, Object> userInfoDic = new HashMap<>();
        // The nested map becomes a nested JSON object. For example:
        // {"uid":2,"user_info_version":"1","user_info_dic":{"easemob_username":"bob","nick_name":"Bobby"}}.
        userInfoDic.put("easemob_username", profile.getEasemob_username());
        userInfoDic.put("nick_name", nickName);
        Map<String, Object> params = new HashMap<>();
        params.put("uid", profile.getUid());
        params.put("user_info_version", "1");
        params.put("user_info_dic", userInfoDic);
        // The future serves as both the success and the error listener, so get either answers the
        // response or throws.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        TalkbangNetworkManager.getInstance().doPostData("updateuserinfo", new JSONObject(params), future, future);
        try {
            // Waits at most 30 seconds. A timeout, an interruption, a request error or a missing
            // errno all land in the catch and answer false.
            if (future.get(30, TimeUnit.SECONDS).getInt("errno") != 0) {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "update nick name failed", e);
            return false;
        }
        // The held profile changes only after the back end has accepted the new name. Because it
        // is the instance TalkbangProfileManager holds, every reader sees the new nick name.
        profile.setNick_name(nickName);
        return true;
    }

    /**
     * Uploads the image and answers its URL, or null when it fails. Blocks, so it is called from a
     * worker thread.
     */
    public String uploadUserAvatar(byte[] data) {
        // A random name in the cache directory, so concurrent uploads never write the same file.
        File file = new File(appContext.getCacheDir(), UUID.randomUUID() + ".png");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(data);
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, "upload avatar failed", e);
            return null;
        }
        // Answers AliyunOSSUtil's result unchanged: the object URL, or null when the upload
        // failed.
        return AliyunOSSUtil.uploadImage(appContext, file.getPath());
    }
}
