/*
 * Checks the teacher price screen. save() opens the screen, types a price and taps save. Each test
 * then waits for the server's answer or reads a toast, and checks the account on the server. Bob's
 * hourly price starts at 90, and the rejected saves must leave it there.
 */
package com.cymetec.talkbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.cymetec.talkbang.ui.profile.TalkbangTeacherPriceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J12: the teacher price screen against the back end's stand-in. */
public class TeacherPriceTest extends StandInTest {
    private ActivityController<TalkbangTeacherPriceActivity> save(String price) {
        // The screen is built without an intent, and the signed-in user's account is the one that
        // changes. The controller is returned still open, and each test closes it.
        ActivityController<TalkbangTeacherPriceActivity> controller = Robolectric.buildActivity(TalkbangTeacherPriceActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_input_price)).setText(price);
        controller.get().findViewById(R.id.tv_save_teacher_info).performClick();
        return controller;
    }

    private void close(ActivityController<TalkbangTeacherPriceActivity> controller) {
        controller.pause().stop().destroy();
    }

    @Test
    public void teacherSavesHourlyPriceWithDerivedRatesAndScreenCloses() throws Exception {
        signIn("bob");
        ActivityController<TalkbangTeacherPriceActivity> controller = save("120");
        waitFor(() -> controller.get().isFinishing());
        JSONObject bob = server.account("bob");
        // From an hourly price of 120, the account gets 120 / 60 = 2 per minute and 120 / 3600,
        // about 0.0333, per second.
        assertEquals(120, bob.getDouble("price_hour"), 1e-9);
        assertEquals(2, bob.getDouble("price_minute"), 1e-9);
        assertEquals(120.0 / 3600, bob.getDouble("price_second"), 1e-9);
        close(controller);
    }

    @Test
    public void priceOverThresholdShowsItsToastAndKeepsScreenAndPrice() throws Exception {
        signIn("bob");
        ActivityController<TalkbangTeacherPriceActivity> controller = save("301");
        String over = controller.get().getString(R.string.teach_price_over_threshhold);
        // The over-threshold toast is waited for rather than read straight after the click. The
        // screen must then still be open and the hourly price still 90.
        waitFor(() -> over.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.get().isFinishing());
        assertEquals(90, server.account("bob").getDouble("price_hour"), 1e-9);
        close(controller);
    }

    @Test
    public void emptyPriceShowsItsToastAndSendsNothing() throws Exception {
        signIn("bob");
        ActivityController<TalkbangTeacherPriceActivity> controller = save("");
        // The empty-price toast is read right after the click without waiting, so the screen must
        // raise it synchronously, and the price stays 90.
        assertEquals(controller.get().getString(R.string.toast_price_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        assertEquals(90, server.account("bob").getDouble("price_hour"), 1e-9);
        close(controller);
    }

    @Test
    public void userWhoIsNotATeacherGetsTheFailureToast() throws Exception {
        signIn("alice");
        ActivityController<TalkbangTeacherPriceActivity> controller = save("90");
        String failed = controller.get().getString(R.string.updating_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.get().isFinishing());
        // A failed update must not create price fields on an account that is not a teacher's.
        assertFalse(server.account("alice").has("price_hour"));
        close(controller);
    }
}
