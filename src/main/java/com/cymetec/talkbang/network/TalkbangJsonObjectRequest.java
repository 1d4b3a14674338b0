package com.cymetec.talkbang.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cymetec.talkbang.DemoApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request that carries the session token from the last login.
 */
public class TalkbangJsonObjectRequest extends JsonObjectRequest {
    private static String token;

    public TalkbangJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Every later request carries the token, and it is kept in shared preferences "data" for the
     * next start.
     */
    public static void updateToken(String newToken) {
        token = newToken;
        DemoApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("token", newToken).apply();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (token != null) {
            headers.put("token", token);
        }
        return headers;
    }
}
