/*
 * Drives the account, profile, search, teacher-info and user-type flows end to end against a local
 * back end, through the real singleton managers and Robolectric activities. Each flow signs in or
 * logs in, registers a listener, starts a request, and waits until the listener has been told. The
 * listener is then removed, because the managers outlive a single test. Profile screens open with
 * a placeholder profile already held, so the assertions show what the fetched profile replaced.
 * Each activity is driven through pause, stop and destroy at the end.
 */
package com.cymetec.talkbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetec.talkbang.network.TalkbangAuthManager;
import com.cymetec.talkbang.network.TalkbangJsonObjectRequest;
import com.cymetec.talkbang.network.TalkbangNetworkManager;
import com.cymetec.talkbang.network.TalkbangTeacherInfoManager;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangTeacherInfo;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.standin.StandInServer;
import com.cymetec.talkbang.ui.ChatActivity;
import com.cymetec.talkbang.ui.TalkbangProfileActivity;
import com.cymetec.talkbang.ui.TalkbangSearchPartnerActivity;
import com.cymetec.talkbang.ui.TalkbangSearchTutorActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J1-J6, J17, J18 against the stand-in. */
public class AccountAndProfileTest extends StandInTest {
    /**
     * Answers the fetched profile, or null when the load failed. The listener ignores results for
     * other names, so another load finishing at the same time cannot end this wait. Only the first
     * answer for the name is returned.
     */
    private static TalkbangUserProfile load(String name) throws Exception {
        List<TalkbangUserProfile> told = new ArrayList<>();
        TalkbangUserInfoManager.UserInfoLoadListener listener = new TalkbangUserInfoManager.UserInfoLoadListener() {
            public void onGetUserInfoSucceeded(TalkbangUserProfile profile) { if (name.equals(profile.getEasemob_username())) told.add(profile); }
            public void onGetUserInfoFailed(String username) { if (name.equals(username)) told.add(null); }
        };
        TalkbangUserInfoManager users = TalkbangUserInfoManager.getInstance();
        users.addUserInfoLoadListener(listener);
        users.getProfileFromServer(name);
        waitFor(() -> !told.isEmpty());
        // Removed before returning, because TalkbangUserInfoManager is a process-wide singleton. A
        // listener left behind would keep adding to a list nothing reads.
        users.removeUserInfoLoadListener(listener);
        return told.get(0);
    }

    /**
     * Holds a profile with placeholder nick and introductions before the screen opens. A test that
     * later sees the fetched values therefore knows the screen replaced the held ones. setup()
     * runs the activity through create, start and resume.
     */
    private static ActivityController<TalkbangProfileActivity> openProfile(String name) {
        TalkbangUserProfile held = new TalkbangUserProfile();
        held.setEasemob_username(name);
        held.setNick_name("held nick");
        held.setTxt_introduction("held text");
        held.setAudio_introduction("held audio");
        // Replaces any profile held earlier for this name, including one fetched by another test.
        TalkbangProfileManager.getInstance().saveOrUpdateProfile(held);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkbangProfileActivity.class).putExtra("username", name);
        return Robolectric.buildActivity(TalkbangProfileActivity.class, intent).setup();
    }

    /**
     * Reads the text of the view with this id. The view must be a TextView or a subclass, or the
     * cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // J2: an account login holds the profile, tells the listener, sends the token later; a wrong password fails.
    @Test
    public void accountLoginHoldsProfileAndTokenAndWrongPasswordFails() throws Exception {
        // Both outcomes go into one list: the profile on success and the error string on failure.
        // Its size counts the answers, and each element's type shows which callback ran.
        List<Object> told = new ArrayList<>();
        AuthAdapter listener = new AuthAdapter() {
            public void onLoginAccountSucceeded(TalkbangUserProfile profile, String newToken) { told.add(profile); }
            public void onLoginAccountFailed(String error) { told.add(error); }
        };
        TalkbangAuthManager auth = TalkbangAuthManager.getInstance();
        auth.addUserInfoListener(listener);
        auth.do_speakbang_login_account("bob", "bob-pass");
        waitFor(() -> told.size() == 1);
        TalkbangUserProfile bob = (TalkbangUserProfile) told.get(0);
        // assertSame shows the told profile is the very instance the manager holds, not an equal
        // copy.
        assertSame(bob, TalkbangProfileManager.getInstance().getUserProfile("bob"));
        assertEquals(2, bob.getUid());
        assertEquals("Native English teacher", bob.getSignature());
        // Loading carol right after the login succeeds. The token test below shows that profile
        // loads fail with no token set, so this shows the login's token is in use.
        assertNotNull(load("carol"));

        // An existing account with another user's password, so the second answer must be an error
        // string.
        auth.do_speakbang_login_account("bob", "alice-pass");
        waitFor(() -> told.size() == 2);
        auth.removeUserInfoListener(listener);
        assertTrue(told.get(1) instanceof String);
    }

    // J3: a WeChat login tells the auth string the back end issued; an unknown code fails as a WeChat login.
    @Test
    public void wechatLoginTellsTheAuthStringAndUnknownCodeFailsAsWechat() throws Exception {
        // Each success is flattened to "username authString", so one equality checks both the user
        // and the auth string the back end issued for that account.
        List<String> told = new ArrayList<>();
        AuthAdapter listener = new AuthAdapter() {
            public void onLoginWechatSucceeded(TalkbangUserProfile profile, String authStr, String newToken) { told.add(profile.getEasemob_username() + " " + authStr); }
            public void onLoginWechatFailed(String error) { told.add("wechat failed"); }
        };
        TalkbangAuthManager auth = TalkbangAuthManager.getInstance();
        auth.addUserInfoListener(listener);
        // The map is reused, and its "code" entry is overwritten for the second login.
        Map<String, Object> msg = new HashMap<>();
        msg.put("code", "wx-code-carol");
        auth.do_speakbang_login_wechat(msg);
        waitFor(() -> told.size() == 1);
        assertEquals("carol " + server.account("carol").getString("authentication_string"), told.get(0));

        // Only onLoginWechatFailed adds to told, so a failure reported through any other callback
        // would leave the wait unmet.
        msg.put("code", "wx-code-nobody");
        auth.do_speakbang_login_wechat(msg);
        waitFor(() -> told.size() == 2);
        auth.removeUserInfoListener(listener);
        assertEquals("wechat failed", told.get(1));
    }

    // J1: the token saved at login is restored by TalkbangNetworkManager.init at the next start.
    @Test
    public void tokenSavedAtLoginIsRestoredAtTheNextStart() throws Exception {
        signIn("alice");
        // After sign-in, the static token is cleared by reflection, as at a fresh process start.
        // The copy saved in shared preferences stays.
        Field token = TalkbangJsonObjectRequest.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, null);
        // With no token set, the profile load fails and answers null.
        assertNull(load("bob"));
        // init has to read the saved token back, because the same load then succeeds.
        TalkbangNetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertNotNull(load("bob"));
    }

    /**
     * Shared body of both search tests. It waits for two rows, checks their names in order, taps
     * the second row, refreshes with the server down, and checks that nothing still listens for
     * group changes after destroy.
     */
    private void searchListsOpensAndToastsWhenDown(Class<? extends Activity> screen, String first, String second) throws Exception {
        signIn("erin");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        // The rows arrive asynchronously, so the test waits for exactly two before reading them.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Under Robolectric the ListView creates no row views by itself. populateItems creates
        // them, so getChildAt answers rows.
        shadowOf(list).populateItems();
        assertEquals(first, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(second, ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalkbangProfileActivity.class.getName(), next.getComponent().getClassName());
        // The user names here are the display names in lower case. For example, tapping "Carol"
        // opens "carol".
        assertEquals(second.toLowerCase(), next.getStringExtra("username"));

        // Every request after this point fails, so the refresh below has to end in the failure
        // toast.
        StandInServer.stop();
        // SwipeRefreshLayout keeps its refresh listener in a private field. Reflection reads
        // mListener and calls onRefresh directly, as a pull-down gesture would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.swipe_layout))).onRefresh();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.toast_search_user_failed)));
        controller.pause().stop().destroy();
        // sendBroadcast answers false when no receiver matches, so no receiver for
        // "action_group_changed" may remain after destroy.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_group_changed")));
    }

    // J4: the tutor search lists the teachers, a tap opens the profile, a pull with the server down toasts.
    @Test
    public void tutorSearchListsTeachersOpensProfileAndToastsWhenDown() throws Exception {
        // Expects the teachers in this order, and the tap on the second row opens "carol".
        searchListsOpensAndToastsWhenDown(TalkbangSearchTutorActivity.class, "Bob", "Carol");
    }

    // J5: the partner search lists the partners, a tap opens the profile, a pull with the server down toasts.
    @Test
    public void partnerSearchListsPartnersOpensProfileAndToastsWhenDown() throws Exception {
        // Expects the partners in this order, and the tap on the second row opens "dave".
        searchListsOpensAndToastsWhenDown(TalkbangSearchPartnerActivity.class, "Alice", "Dave");
    }

    // J6: another user's profile is fetched and shown, and add friend sends the invitation.
    @Test
    public void profileOfAnotherUserIsFetchedAndShownAndAddFriendInvites() throws Exception {
        // bob is not one of erin's contacts, so the action button has to read "add friend".
        signIn("erin");
        ActivityController<TalkbangProfileActivity> controller = openProfile("bob");
        TalkbangProfileActivity activity = controller.get();
        // The nick name changes from the held "held nick" to "Bob" only once the fetched profile
        // has been shown.
        waitFor(() -> "Bob".equals(text(activity, R.id.tv_nick_name)));
        assertEquals("USA", text(activity, R.id.tv_nationality));
        assertEquals("Native English teacher", text(activity, R.id.tv_signature));
        assertEquals("I teach English.", text(activity, R.id.tv_txt_introduction));
        assertEquals(activity.getString(R.string.add_friend), text(activity, R.id.action_view));
        // The played URL is bob's fetched audio introduction, not the held "held audio".
        assertTapPlaysWithoutWaiting(activity, R.id.rl_press_to_play, "http://127.0.0.1:8012/talkbang/bob-intro.amr");

        activity.findViewById(R.id.rl_press_to_speak).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.send_successful)));
        // The invitation text is built from the nick name "Bob", not from the user name "bob".
        assertEquals("Add a friend: Bob", EMClient.getInstance().contactManager().getInvitation("bob"));
        controller.pause().stop().destroy();
    }

    // J6: a contact's profile opens the chat; an unknown user's profile toasts that loading failed.
    @Test
    public void profileOfContactOpensChatAndOfUnknownUserToastsLoadFailed() throws Exception {
        signIn("erin");
        // carol counts as a contact only while the screen is created. Removing her straight after
        // keeps the process-wide contact table clean for later tests. The button still reads "send
        // message", which shows the screen chose its action at creation.
        DemoHelper.getInstance().saveContact(new EaseUser("carol"));
        ActivityController<TalkbangProfileActivity> controller = openProfile("carol");
        DemoHelper.getInstance().getContactList().remove("carol");
        TalkbangProfileActivity activity = controller.get();
        assertEquals(activity.getString(R.string.send_message), text(activity, R.id.action_view));
        activity.findViewById(R.id.rl_press_to_speak).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("carol", next.getStringExtra("userId"));
        controller.pause().stop().destroy();

        // zed has a held profile, but the back end knows no such user. The failed fetch must toast
        // even though something is held.
        controller = openProfile("zed");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.toast_load_profile_failed)));
        controller.pause().stop().destroy();
    }

    // Empty fields come as JSON null and are held as null: the default introduction shows and no play button.
    @Test
    public void emptyFieldsOfALoadedProfileShowDefaultIntroductionAndNoPlayButton() throws Exception {
        // dave's introductions come back as JSON null and replace the held "held text" and "held
        // audio". The default text shows and the play button is GONE, although the held profile
        // had audio.
        signIn("erin");
        ActivityController<TalkbangProfileActivity> controller = openProfile("dave");
        TalkbangProfileActivity activity = controller.get();
        waitFor(() -> activity.getString(R.string.default_user_profile_txt).equals(text(activity, R.id.tv_txt_introduction)));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_press_to_play).getVisibility());
        controller.pause().stop().destroy();
    }

    // J17: the teacher info tells listeners the stored prices.
    @Test
    public void teacherInfoTellsTheStoredPrices() throws Exception {
        // Expects the info for uid 2, the second argument to getTeacherInfo.
        signIn("alice");
        List<TalkbangTeacherInfo> told = new ArrayList<>();
        TalkbangTeacherInfoManager.TeacherInfoListener listener = new TalkbangTeacherInfoManager.TeacherInfoListener() {
            public void onGetTeacherInfoSucceeded(TalkbangTeacherInfo teacherInfo) { told.add(teacherInfo); }
            public void onGetTeacherInfoFailed() { }
            public void onSaveTeacherInfoSucceeded(int uid, int updateResult) { }
            public void onSaveTeacherInfoFailed(int updateResult) { }
        };
        TalkbangTeacherInfoManager teachers = TalkbangTeacherInfoManager.getInstance();
        teachers.addUserInfoListener(listener);
        teachers.getTeacherInfo(1, 2);
        waitFor(() -> !told.isEmpty());
        teachers.removeUserInfoListener(listener);
        assertEquals(2, told.get(0).getUid());
        // A delta of 0 requires the exact stored values. They agree with each other: 90 per hour /
        // 60 = 1.5 per minute, and 1.5 / 60 = 0.025 per second.
        assertEquals(90, told.get(0).getPrice_hour(), 0);
        assertEquals(1.5, told.get(0).getPrice_minute(), 0);
        assertEquals(0.025, told.get(0).getPrice_second(), 0);
    }

    // J18: a saved user type is what getuserinfo_byeasemobname then answers.
    @Test
    public void savedUserTypeIsWhatTheProfileThenAnswers() throws Exception {
        signIn("erin");
        List<Boolean> told = new ArrayList<>();
        TalkbangUserInfoManager.UserTypeSaveListener listener = new TalkbangUserInfoManager.UserTypeSaveListener() {
            public void onSaveUserTypeSucceeded() { told.add(true); }
            public void onSaveUserTypeFailed() { told.add(false); }
        };
        TalkbangUserInfoManager users = TalkbangUserInfoManager.getInstance();
        users.addUserTypeSaveListener(listener);
        // The 2 passed here comes back as erin's user_type on a fresh fetch, so the save reached
        // the back end and did not just change a held copy.
        users.saveUserType(5, 2);
        waitFor(() -> !told.isEmpty());
        users.removeUserTypeSaveListener(listener);
        assertTrue(told.get(0));
        assertEquals(2, load("erin").getUser_type());
    }
}
