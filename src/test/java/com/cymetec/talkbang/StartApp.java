package com.cymetec.talkbang;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetec.talkbang.ui.TalkbangSearchTutorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: starts the app (DemoApplication, then the launcher screen) under Robolectric
 * against the back end's stand-in, signed in as the seeded user alice, and prints what the launcher
 * shows. Not part of the test suite.
 */
public class StartApp extends StandInTest {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        signIn("alice");
        System.out.println("signed in as alice");
        TalkbangSearchTutorActivity launcher = Robolectric.buildActivity(TalkbangSearchTutorActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        System.out.println("launcher: " + launcher.getClass().getSimpleName() + ", tutors:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.signature)).getText());
        }
    }
}
