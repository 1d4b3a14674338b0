/*
 * Exercises the profile editing screens against the in-process server from StandInTest: applying
 * to teach, the nickname dialog, self introductions with recorded voice, basic info with an
 * avatar, and object storage uploads with temporary credentials. Screens open through open(),
 * which records their controllers so @After destroys them. Avatar changes go through crop(), which
 * feeds pick and crop results back to the screen; the screen then uploads the image and keeps its
 * URL. Checks that nothing was sent first wait with settle(), then read the server's state.
 */
package com.cymetec.talkbang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.cymetec.talkbang.network.AliyunOSSAuthCredentialsProvider;
import com.cymetec.talkbang.network.AliyunOSSUtil;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.standin.StandInServer;
import com.cymetec.talkbang.ui.TalkbangApplyTeacherActivity;
import com.cymetec.talkbang.ui.TalkbangSelfIntroductionActivity;
import com.cymetec.talkbang.ui.profile.TalkbangBasicInfoActivity;
import com.cymetec.talkbang.ui.profile.TalkbangSelfIntroducationInitActivity;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.easeui.domain.EaseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J8-J11, J16: profile editing screens and OSS uploads against the back end's stand-in. */
public class ProfileEditingTest extends StandInTest {
    /**
     * Prefix of every uploaded object's URL, ending in the bucket path; whatever follows it is the
     * object key.
     */
    private static final String OSS = "http://127.0.0.1:8012/talkbang/";
    /**
     * Filled by open(). JUnit creates a new test instance per test method, so each test starts
     * with an empty list.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, String username) {
        // The username extra names the user the screen edits. Tests pass null to the screens that
        // edit the signed-in user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("username", username);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static TalkbangUserProfile profile(String username) {
        // Reads the profile manager's cached copy, not the server's account. The apply test
        // changes this copy directly to meet the screen's check.
        return TalkbangProfileManager.getInstance().getUserProfile(username);
    }

    private byte[] stored(String url) {
        // Fails with the URL as its message if the URL lies outside the prefix. For example, OSS +
        // "alice-intro.amr" reads the key alice-intro.amr from the talkbang bucket.
        assertTrue(url, url.startsWith(OSS));
        return server.object("talkbang", url.substring(OSS.length()));
    }

    private static void settle() throws Exception {
        // Waits 300 ms of wall time while idling the main looper. Any request that should not have
        // been sent has time to arrive and be delivered before the test checks that the server is
        // unchanged.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void crop(Activity activity, int avatarId, Bitmap cropped) {
        // Tapping the avatar row starts a picker. Answering it with a media URI makes the screen
        // start a second activity, whose result carries the cropped bitmap in the data extra. The
        // apply test passes a null bitmap to reach the failure toast.
        activity.findViewById(avatarId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    private static void crop(Activity activity, int avatarId) {
        // A blank 30 by 30 bitmap is enough to drive the upload.
        crop(activity, avatarId, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
    }

    /** Picks a photo where no app crops it: the screen tells that the photo was not updated. */
    private static void pickWithoutCropApp(Activity activity, int avatarId) {
        activity.findViewById(avatarId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivity();
        // With activity checking on, the screen's next start, which finds no matching activity,
        // fails, and the screen reports that with the toast checked below. Checking is then turned
        // off so later crop() calls can start that activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("Failed to update the photo", ShadowToast.getTextOfLatestToast());
    }

    private static void record(Activity activity) {
        View button = activity.findViewById(R.id.btn_press_to_speak);
        // Touch down at event time 0 and up at 1500 act as a 1.5 s press of the speak button. The
        // tests then expect an audio introduction in the cached profile.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog. If no dialog was shown since the last
        // reset, the call fails with a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertSavedIntroduction(Activity screen, String username, String text) throws Exception {
        // The screen finishing marks the save as done, and the account is read only after that.
        waitFor(screen::isFinishing);
        JSONObject account = server.account(username);
        assertEquals(text, account.getString("txt_introduction"));
        // The stored audio URL must equal the cached profile's, and the object it names must exist
        // in storage.
        assertEquals(profile(username).getAudio_introduction(), account.getString("audio_introduction"));
        assertNotNull(stored(account.getString("audio_introduction")));
    }

    @Test
    public void applyTeacherNeedsACompleteProfileUploadsTheAvatarAndSubmits() throws Exception {
        signIn("alice");
        TalkbangApplyTeacherActivity screen = open(TalkbangApplyTeacherActivity.class, "alice");
        TextView hint = screen.findViewById(R.id.tv_apply_teacher_provide_all);
        // Submitting with no avatar and no audio introduction only shows the provide-all hint.
        screen.findViewById(R.id.rl_apply_teacher_submit).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());

        pickWithoutCropApp(screen, R.id.rl_avatar);
        ShadowToast.reset();
        // The first pick has no crop app, and the second crop returns a null bitmap; each must
        // show the failure toast. The reset makes sure the second toast is a new one.
        crop(screen, R.id.rl_avatar, null);
        assertEquals("Failed to update the photo", ShadowToast.getTextOfLatestToast());
        crop(screen, R.id.rl_avatar);
        // The cached profile holds the uploaded URL as soon as crop() returns. The success toast
        // and the server's account update come later, hence the two waits.
        String avatar = profile("alice").getAvatar();
        assertNotNull(stored(avatar));
        waitFor(() -> "Photo updated".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> avatar.equals(server.account("alice").getString("avatar")));

        ShadowAlertDialog.reset();
        // An avatar alone is not enough. With no audio introduction, submit shows no confirm
        // dialog, and after settling no application has reached the server.
        screen.findViewById(R.id.rl_apply_teacher_submit).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settle();
        assertTrue(server.applications().isEmpty());

        // Setting only the cached profile's audio URL meets the screen's check. Submit then asks
        // for confirmation, and the single application carries uid 1.
        profile("alice").setAudio_introduction(OSS + "alice-intro.amr");
        screen.findViewById(R.id.rl_apply_teacher_submit).performClick();
        confirm();
        waitFor(screen::isFinishing);
        assertEquals(1, server.applications().get(0).getInt("uid"));
    }

    @Test
    public void nickNameDialogSavesANewNickAndRefusesAnEmptyOne() throws Exception {
        signIn("dave");
        TalkbangApplyTeacherActivity screen = open(TalkbangApplyTeacherActivity.class, "dave");
        screen.findViewById(R.id.rl_nickname).performClick();
        // Confirming with the field left empty must raise the empty-nickname toast.
        confirm();
        settle();
        assertEquals("Nickname can't be empty", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.rl_nickname).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Davey");
        confirm();
        waitFor(() -> "save user info succeed!".equals(ShadowToast.getTextOfLatestToast()));
        EaseUser[] answer = new EaseUser[1];
        // Reads the nickname back through the app's user profile manager callback, so the test
        // checks what the app itself reports after the save.
        DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo("dave", new EMValueCallBack<EaseUser>() {
            public void onSuccess(EaseUser user) {
                answer[0] = user;
            }

            public void onError(int error, String errorMsg) {
            }
        });
        waitFor(() -> answer[0] != null);
        assertEquals("Davey", answer[0].getNickname());
    }

    @Test
    public void selfIntroductionSavesTextAndRecordedVoiceOfTheNamedUser() throws Exception {
        signIn("dave");
        TalkbangSelfIntroductionActivity screen = open(TalkbangSelfIntroductionActivity.class, "dave");
        type(screen, R.id.et_self_introduction, "I like to talk.");
        record(screen);
        // Playback of the new recording is checked before saving, using the URL in dave's cached
        // profile.
        assertTapPlaysWithoutWaiting(screen, R.id.rl_audio_play, profile("dave").getAudio_introduction());
        screen.findViewById(R.id.btn_save_introduction).performClick();
        assertSavedIntroduction(screen, "dave", "I like to talk.");
    }

    @Test
    public void selfIntroductionInitSavesTextAndRecordedVoiceOfTheCurrentUser() throws Exception {
        signIn("alice");
        // With no username extra, the Init screen edits the signed-in user, so the save lands on
        // alice's account.
        TalkbangSelfIntroducationInitActivity screen = open(TalkbangSelfIntroducationInitActivity.class, null);
        type(screen, R.id.et_self_introduction, "Hello from Alice.");
        record(screen);
        assertTapPlaysWithoutWaiting(screen, R.id.rl_audio_play, profile("alice").getAudio_introduction());
        screen.findViewById(R.id.btn_save_introduction).performClick();
        assertSavedIntroduction(screen, "alice", "Hello from Alice.");
    }

    @Test
    public void selfIntroductionWithoutTextOrVoiceShowsItsToastAndSendsNothing() throws Exception {
        signIn("dave");
        TalkbangSelfIntroductionActivity named = open(TalkbangSelfIntroductionActivity.class, "dave");
        // Both screens start with an empty text field, so the first save on each fails on the text
        // check before the voice check is reached.
        assertEquals("", ((EditText) named.findViewById(R.id.et_self_introduction)).getText().toString());
        named.findViewById(R.id.btn_save_introduction).performClick();
        assertEquals("Please write a text introduction", ShadowToast.getTextOfLatestToast());
        TalkbangSelfIntroducationInitActivity screen = open(TalkbangSelfIntroducationInitActivity.class, null);
        assertEquals("", ((EditText) screen.findViewById(R.id.et_self_introduction)).getText().toString());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.rl_audio_play).getVisibility());
        // Cleared so that an identical toast from the second screen counts as a new one.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_save_introduction).performClick();
        assertEquals("Please write a text introduction", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_self_introduction, "No voice yet.");
        screen.findViewById(R.id.btn_save_introduction).performClick();
        // With text but no recording, the voice check fails. After settling, dave's account still
        // has an empty text introduction and the screen stays open.
        assertEquals("Please record an audio introduction", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("", server.account("dave").getString("txt_introduction"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void basicInfoMarksEmptyFieldsAndSavesFilledOnesWithTheUploadedAvatar() throws Exception {
        signIn("alice");
        TalkbangBasicInfoActivity screen = open(TalkbangBasicInfoActivity.class, null);
        // A failed pick comes first, then a real crop whose upload must be in storage before the
        // fields are checked.
        pickWithoutCropApp(screen, R.id.rl_profile_avatar);
        crop(screen, R.id.rl_profile_avatar);
        String avatar = profile("alice").getAvatar();
        assertNotNull(stored(avatar));

        type(screen, R.id.et_input_nickname, "");
        type(screen, R.id.et_input_nationality, "Japan");
        // Nickname is emptied and residency was never filled, so both hints turn red while the
        // filled nationality does not. Nothing is saved, so after settling the account still says
        // China.
        screen.findViewById(R.id.btn_save_introduction).performClick();
        assertEquals(Color.RED, ((EditText) screen.findViewById(R.id.et_input_nickname)).getCurrentHintTextColor());
        assertEquals(Color.RED, ((EditText) screen.findViewById(R.id.et_input_residency)).getCurrentHintTextColor());
        assertNotEquals(Color.RED, ((EditText) screen.findViewById(R.id.et_input_nationality)).getCurrentHintTextColor());
        settle();
        assertEquals("China", server.account("alice").getString("nationality"));

        type(screen, R.id.et_input_nickname, "Ally");
        type(screen, R.id.et_input_residency, "Beijing");
        screen.findViewById(R.id.btn_save_introduction).performClick();
        waitFor(screen::isFinishing);
        JSONObject account = server.account("alice");
        // Joining the four fields checks them in one assertion, for example Ally/Japan/Beijing/
        // followed by the avatar URL from crop().
        assertEquals("Ally/Japan/Beijing/" + avatar, account.getString("nick_name") + "/"
                + account.getString("nationality") + "/" + account.getString("residency") + "/" + account.getString("avatar"));
    }

    @Test
    public void stsCredentialsAllowAnUploadAndUploadsAnswerNullWhenTheServerIsDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider fetches a temporary key, secret and security token from the STS URL in the
        // resources, and the client signs its put request with them. Reading the object back shows
        // the server accepted those credentials.
        OSSFederationToken token = new AliyunOSSAuthCredentialsProvider(context.getString(R.string.sts_server_url)).getFederationToken();
        OSSClient client = new OSSClient(context, context.getString(R.string.oss_endpoint),
                new OSSStsTokenCredentialProvider(token.getTempAK(), token.getTempSK(), token.getSecurityToken()));
        client.putObject(new PutObjectRequest("talkbang", "j16/hello.txt", "hello".getBytes()));
        assertArrayEquals("hello".getBytes(), server.object("talkbang", "j16/hello.txt"));

        File file = new File(context.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // uploadImage returns the new object's URL, which stored() turns back into the file's
        // three bytes. Once the server stops, the same upload returns null.
        assertArrayEquals(new byte[] {1, 2, 3}, stored(AliyunOSSUtil.uploadImage(context, file.getPath())));
        StandInServer.stop();
        assertNull(AliyunOSSUtil.uploadImage(context, file.getPath()));
    }
}
