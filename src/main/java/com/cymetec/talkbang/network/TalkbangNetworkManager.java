package com.cymetec.talkbang.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cymetec.talkbang.DemoApplication;

import org.json.JSONObject;

public class TalkbangNetworkManager {
    protected static final String TAG = "TalkbangNetworkManager";

    private static TalkbangNetworkManager instance = null;

    private static final String SERVER_ADDR = "https://203.0.113.10:8011/";

    public static TalkbangNetworkManager getInstance() {
        if (null == instance) {
            instance = new TalkbangNetworkManager();
            HttpsTrustManager.allowAllSSL();
        }
        return instance;
    }

    public void init(Context content) {
        SharedPreferences sharePreferences = content.getSharedPreferences("data", 0);
        String token = sharePreferences.getString("token", "");
        if (null != token && !token.isEmpty())
            TalkbangJsonObjectRequest.updateToken(token);
    }



    public void doPostData(String url, JSONObject js, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String absUrl = SERVER_ADDR + url;

        TalkbangJsonObjectRequest request = new TalkbangJsonObjectRequest(Request.Method.POST, absUrl, js, listener, errorListener);
        request.setTag("VOLLEY_TAG");
        DemoApplication.getRequestQueue().add(request);
    }
}
