/*
 * Receives Firebase push messages and turns their "alert" data field into a local notification
 * through the app helper's notifier.
 */
package com.cymetec.talkbang.fcm;

import android.util.Log;

import com.cymetec.talkbang.DemoHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EMFCMMSGService extends FirebaseMessagingService {
    private static final String TAG = "EMFCMMSGService";
    public EMFCMMSGService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages with no data payload are ignored. If the payload lacks "alert", msg is null and
        // is still passed to notify.
        if(remoteMessage.getData().size() > 0){
            String msg = remoteMessage.getData().get("alert");
            Log.i(TAG, "onMessageReceived: " + msg);
            DemoHelper.getInstance().getNotifier().notify(msg);
        }

    }


}
