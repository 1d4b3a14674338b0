/*
 * Turns a service name into a POST to the app server and queues it on the application's shared
 * Volley request queue. init sets the server address from resources, so it must run before
 * doPostData. init also passes any non-empty token saved under "token" in the "data" preferences
 * to TalkbangJsonObjectRequest.updateToken.
 */
package com.cymetec.talkbang.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cymetec.talkbang.DemoApplication;
import com.cymetec.talkbang.R;

import org.json.JSONObject;

public class TalkbangNetworkManager {
    protected static final String TAG = "TalkbangNetworkManager";

    private static TalkbangNetworkManager instance = null;

    private static String SERVER_ADDR;

    public static TalkbangNetworkManager getInstance() {
        if (null == instance) {
            instance = new TalkbangNetworkManager();
            // Runs once, when the singleton is first created.
            HttpsTrustManager.allowAllSSL();
        }
        return instance;
    }

    public void init(Context context) {
        SERVER_ADDR = context.getString(R.string.server_addr);
        SharedPreferences sharePreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String token = sharePreferences.getString("token", "");
        // An empty or absent saved token leaves the request token untouched.
        if (null != token && !token.isEmpty())
            TalkbangJsonObjectRequest.updateToken(token);
    }



    public void doPostData(String url, JSONObject js, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The service name is appended directly, for example server_addr followed by "login". If
        // init has not run, SERVER_ADDR is null and the URL begins with "null".
        String absUrl = SERVER_ADDR + url;

        TalkbangJsonObjectRequest request = new TalkbangJsonObjectRequest(Request.Method.POST, absUrl, js, listener, errorListener);
        // Every request sent from here carries the same Volley tag.
        request.setTag("VOLLEY_TAG");
        DemoApplication.getRequestQueue().add(request);
    }
}
