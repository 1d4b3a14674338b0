package com.cymetec.talkbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.cymetec.talkbang.ui.TalkbangUserAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: the account screen, its balance and the WeChat recharge, against the back end's stand-in. */
public class UserAccountTest extends StandInTest {
    private static final int[] PRICES = {R.id.recharge_price_1, R.id.recharge_price_2, R.id.recharge_price_3,
            R.id.recharge_price_4, R.id.recharge_price_5, R.id.recharge_price_6};

    /**
     * Passes the name to the activity as the "username" extra, and setup() takes the activity
     * through create, start and resume before it is returned.
     */
    private ActivityController<TalkbangUserAccountActivity> open(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkbangUserAccountActivity.class);
        return Robolectric.buildActivity(TalkbangUserAccountActivity.class, intent.putExtra("username", username)).setup();
    }

    private TextView text(ActivityController<TalkbangUserAccountActivity> controller, int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void balanceShownThenWechatOrderForPickedAmountIsRefusedUnpaid() throws Exception {
        signIn("alice");
        ActivityController<TalkbangUserAccountActivity> controller = open("alice");
        // Polls rather than asserting at once, because the balance text is only set once the
        // screen has filled it in.
        waitFor(() -> "￥ 12.50".equals(text(controller, R.id.account_remainder).getText().toString()));

        text(controller, R.id.recharge_price_6).performClick();
        controller.get().findViewById(R.id.btn_recharge_wechat).performClick();
        // Waiting for this toast makes sure the order request has already been made before the
        // order list is read below.
        waitFor(() -> "调起支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.orders().size());
        JSONObject order = server.orders().get(0);
        assertEquals(1, order.getInt("uid"));
        assertEquals(1000, order.getInt("total_fee"));
        assertFalse(order.getBoolean("paid"));
        // The balance is checked on both the server and the screen: an order that was never paid
        // must not change either one.
        assertEquals(12.5, server.account("alice").getDouble("balance"), 1e-9);
        assertEquals("￥ 12.50", text(controller, R.id.account_remainder).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingAPriceMarksItAndUnmarksTheOthers() throws Exception {
        signIn("alice");
        ActivityController<TalkbangUserAccountActivity> controller = open("alice");
        text(controller, R.id.recharge_price_2).performClick();
        text(controller, R.id.recharge_price_5).performClick();
        // Price 2 was tapped first, so finding it unmarked shows that tapping another price clears
        // the earlier pick.
        for (int id : PRICES) {
            TextView price = text(controller, id);
            boolean picked = id == R.id.recharge_price_5;
            assertEquals(picked, price.isSelected());
            assertEquals(picked ? Color.BLUE : Color.BLACK, price.getCurrentTextColor());
            assertEquals(picked ? R.drawable.talkbang_recharge_selection_btn : R.drawable.ease_chat_press_speak_btn,
                    shadowOf(price.getBackground()).getCreatedFromResId());
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutAHeldProfileNoBalanceIsAsked() throws Exception {
        signIn("alice");
        ActivityController<TalkbangUserAccountActivity> controller = open("nobody-logged-in");
        // Runs all work posted to the main looper, so a dialog or balance update would already
        // have appeared before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // This text lacks the two decimals of a loaded balance such as "￥ 12.50", which shows that
        // no balance was filled in.
        assertEquals("￥ 0.0", text(controller, R.id.account_remainder).getText().toString());
        assertTrue(server.orders().isEmpty());
        controller.pause().stop().destroy();
    }
}
