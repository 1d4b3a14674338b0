/*
 * Drives the app through the entry points its manifest declares, with no server involved: the
 * application class and launcher screen, the about screen's terms link into the policy page's
 * WebView, and the push service that turns incoming data into notifications. Each test builds its
 * own activity or service and reads the result from Robolectric shadows.
 */
package com.cymetec.talkbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ListView;

import com.cymetec.talkbang.fcm.EMFCMMSGService;
import com.cymetec.talkbang.ui.TalkbangProtocolPolicyActivity;
import com.cymetec.talkbang.ui.TalkbangSearchTutorActivity;
import com.cymetec.talkbang.ui.abouttalkbang.TalkbangAboutActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1, J14, J15: the app as its manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherScreenOpensWithItsListAndRefreshLayout() {
        // Robolectric creates the application class named in the manifest, and the request queue
        // must already exist once that application has been created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DemoApplication);
        assertNotNull(DemoApplication.getRequestQueue());
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher intent filter, so this check fails
        // if another activity becomes the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(TalkbangSearchTutorActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so the list and refresh layout below come from
        // the inflated layout. The screen gets the same intent a real launch would give it.
        ActivityController<TalkbangSearchTutorActivity> controller = Robolectric.buildActivity(TalkbangSearchTutorActivity.class, launch).setup();
        assertTrue(controller.get().findViewById(R.id.list) instanceof ListView);
        assertTrue(controller.get().findViewById(R.id.swipe_layout) instanceof SwipeRefreshLayout);
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingTheTermsOpensTheProtocolPageInAWebView() {
        TalkbangAboutActivity about = Robolectric.setupActivity(TalkbangAboutActivity.class);
        about.findViewById(R.id.tv_terms).performClick();
        // The click only records the intent. The policy screen is then built from that intent, so
        // it sees whatever extras the about screen put in it.
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(TalkbangProtocolPolicyActivity.class.getName(), next.getComponent().getClassName());

        TalkbangProtocolPolicyActivity policy = Robolectric.buildActivity(TalkbangProtocolPolicyActivity.class, next).setup().get();
        WebView webView = policy.findViewById(R.id.wv_protocol_policy);
        // The shadow keeps the last URL given to loadUrl, so the page address is checked without
        // any network.
        assertEquals("http://www.chatapp.example/protocol.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pushMessageWithAlertPostsANotificationAndOneWithoutDataNone() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        EMFCMMSGService service = Robolectric.setupService(EMFCMMSGService.class);

        // A message without data must post nothing. Only the message with an alert entry yields
        // exactly one notification, whose text is that alert.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").build());
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("alert", "Bob sent you a message").build());
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob sent you a message", shadowOf(notification).getContentText().toString());
    }
}
