package com.cymetec.talkbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.cymetec.talkbang.network.TalkbangAuthManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.standin.StandInServer;
import com.hyphenate.chat.EMClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the tests that run the app against the back end's stand-in, started in-process. Conscrypt
 * is off: as the first security provider it breaks the JDK's TLS, which both sides use here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StandInTest {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
        EMClient.getInstance().login(null);
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Taps a play row: the tap returns while the audio at url is still being prepared, then it plays. */
    protected static void assertTapPlaysWithoutWaiting(Activity screen, int playRow, String url) {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 2000));
        long tapped = SystemClock.uptimeMillis();
        screen.findViewById(playRow).performClick();
        assertEquals(tapped, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** Logs in to the back end with the seeded password and signs in to the chat SDK. */
    protected void signIn(final String username) throws Exception {
        final String[] token = new String[1];
        TalkbangAuthManager.AuthListener listener = new AuthAdapter() {
            @Override
            public void onLoginAccountSucceeded(TalkbangUserProfile profile, String newToken) {
                token[0] = newToken;
            }
        };
        TalkbangAuthManager.getInstance().addUserInfoListener(listener);
        TalkbangAuthManager.getInstance().do_speakbang_login_account(username, username + "-pass");
        waitFor(() -> token[0] != null);
        TalkbangAuthManager.getInstance().removeUserInfoListener(listener);
        EMClient.getInstance().login(username);
    }

    public static class AuthAdapter implements TalkbangAuthManager.AuthListener {
        public void onLoginAccountSucceeded(TalkbangUserProfile profile, String newToken) {
        }

        public void onLoginAccountFailed(String error) {
        }

        public void onLoginWechatSucceeded(TalkbangUserProfile profile, String authStr, String newToken) {
        }

        public void onLoginWechatFailed(String error) {
        }
    }
}
