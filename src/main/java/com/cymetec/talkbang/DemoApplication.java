/*
 * Sets up process-wide state when the app starts: one Volley request queue, the chat helper and
 * the network manager. The instance and the queue are kept in static fields for the static
 * getters, and both are null until onCreate runs.
 */
package com.cymetec.talkbang;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cymetec.talkbang.network.TalkbangNetworkManager;

public class DemoApplication extends Application {
    private static DemoApplication instance;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        DemoHelper.getInstance().init(this);
        TalkbangNetworkManager.getInstance().init(this);
    }

    public static DemoApplication getInstance() {
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
