/*
 * Searches the app server for user profiles of a given type and passes the parsed list to
 * registered listeners. searchUser posts the search conditions. On errno 0, each entry of
 * result.userInfoArray becomes a TalkbangUserProfile, with "null" strings turned into real nulls
 * and the chat username lowercased, and every listener receives the list. A null response, a
 * nonzero errno, a JSON error or a network error instead calls onSearchUserFailed on every
 * listener. The listener list is created with the singleton on the first getInstance call.
 */
package com.cymetec.talkbang.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymetec.talkbang.parse.TalkbangUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkbangSearchUserManager {
    protected static final String TAG = "SearchUserManager";
    private static TalkbangSearchUserManager instance = null;
    /**
     * Null until getInstance first runs, which creates it together with the instance.
     */
    private static List<UserSearchListener> listenerList;

    private static final String SERVICE_SEARCH_USER = "search";


    public interface UserSearchListener {
        void onSearchUserSucceeded(List<TalkbangUserProfile> userList);
        void onSearchUserFailed();
    }

    public static TalkbangSearchUserManager getInstance() {
        if (null == instance) {
            instance = new TalkbangSearchUserManager();
            listenerList = new ArrayList<>();
        }

        return instance;
    }

    /**
     * A listener already in the list is ignored, so duplicates never receive two callbacks.
     */
    public void addUserInfoListener(UserSearchListener listener) {
        if (listenerList.contains(listener))
            return;

        listenerList.add(listener);
    }

    public void removeUserInfoListener(UserSearchListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Only the user type varies between calls. key_string is always "1" and nationality is always
     * empty in the request body.
     */
    public void searchUser(int user_type) {
        final Map<String, Object> search_cond = new HashMap<>();

        search_cond.put("type", user_type);
        search_cond.put("key_string", "1");
        search_cond.put("nationality", "");

        JSONObject jsonobj = new JSONObject(search_cond);
        TalkbangNetworkManager.getInstance().doPostData(SERVICE_SEARCH_USER, jsonobj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (null == response) {
                    Log.i(TAG, "save user profile failed");
                    notifySaveFailed();
                    return;
                }

                try {
                    // errno must be present. If it is missing, the exception goes to the catch and
                    // counts as a failure.
                    int err = response.getInt("errno");
                    if (err != 0) {
                        Log.i(TAG, "save user profile failed with errno: " + err);
                        notifySaveFailed();
                        return;
                    }

                    Log.i(TAG, "save user profile succeeded");
                    JSONObject result = response.getJSONObject("result");
                    JSONArray array = result.getJSONArray("userInfoArray");

                    List<TalkbangUserProfile> userList = new ArrayList<>();
                    // One entry missing any of these fields aborts the whole list. Listeners then
                    // get a failure instead of partial results.
                    for (int i=0; i<array.length(); i++) {
                        JSONObject profile = array.getJSONObject(i);
                        int uid = profile.getInt("uid");
                        int gender = profile.getInt("gender");
                        String nick_name = profile.getString("nick_name");
                        String avatar = profile.getString("avatar");
                        String easemob_username = profile.getString("easemob_username");
                        String nationality = profile.getString("nationality");
                        String txt_intro_url = profile.getString("txt_introduction");
                        String audio_intro_url = profile.getString("audio_introduction");
                        String signature = profile.getString("signature");

                        // getString returns the literal text "null" for JSON nulls, so each such
                        // value is mapped back to a Java null. For example, avatar "null" becomes
                        // null, while an empty string stays empty.
                        if (nick_name.contentEquals("null"))
                            nick_name = null;
                        if (avatar.contentEquals("null"))
                            avatar = null;
                        if (easemob_username.contentEquals("null"))
                            easemob_username = null;
                        if (nationality.contentEquals("null"))
                            nationality = null;
                        if (txt_intro_url.contentEquals("null"))
                            txt_intro_url = null;
                        if (audio_intro_url.contentEquals("null"))
                            audio_intro_url = null;
                        if (signature.contentEquals("null"))
                            signature = null;

                        TalkbangUserProfile newProfile = new TalkbangUserProfile();
                        newProfile.setUid(uid);
                        newProfile.setGender(gender);
                        newProfile.setNick_name(nick_name);
                        newProfile.setAvatar(avatar);
                        // The null check is needed because the username may have been set to null
                        // just above.
                        newProfile.setEasemob_username(easemob_username != null ? easemob_username.toLowerCase() : null);
                        newProfile.setNationality(nationality);
                        newProfile.setSignature(signature);
                        newProfile.setTxt_introduction(txt_intro_url);
                        newProfile.setAudio_introduction(audio_intro_url);

                        userList.add(newProfile);
                    }

                    // Every listener receives the same list object, so a change made by one
                    // listener is visible to those called after it.
                    for (UserSearchListener searchListener: listenerList) {
                        searchListener.onSearchUserSucceeded(userList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifySaveFailed();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "save user info failed");
                // The null check only guards the log line. Failure is reported to listeners either
                // way.
                if (null != error) {
                    Log.e(TAG, error.toString());
                }
                notifySaveFailed();
            }
        });
    }



    /**
     * Calls onSearchUserFailed on every registered listener.
     */
    private void notifySaveFailed() {
        for (UserSearchListener listener: listenerList) {
            listener.onSearchUserFailed();
        }
    }
}
