/*
 * Shows the profile of the user named by the "username" intent extra. The views are first filled
 * from the locally cached profile, and for anyone but the current user a fresh copy is requested.
 * That copy returns through the load listener, which is registered only between onResume and
 * onPause, and it redraws the views when it matches this user. The action button opens a chat with
 * a contact or sends a friend request to a non-contact, and it is hidden when getActionType
 * returns 0. A play row toggles the audio introduction through a MediaPlayer and an animated icon,
 * and leaving the screen stops playback and restores the audio mode.
 */
package com.cymetec.talkbang.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetec.talkbang.DemoHelper;
import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * 个人资料页
 *
 */
public class TalkbangProfileActivity extends BaseActivity implements View.OnClickListener, TalkbangUserInfoManager.UserInfoLoadListener {

    protected static final String TAG = "ProfileActivity";
    private ProgressDialog progressDialog;
    private ImageView headAvatar;
    private TextView tvNickName, tvNationality;
    private TextView tvSignature, tvTxtIntroduction, tvAudioIntroduction;
    private RelativeLayout rlAvatar;
    private RelativeLayout  rlGender;
    private RelativeLayout rlAddFriend, rlPlayAudio;
    private TextView tvGender;
    private TextView tvActionView;
    private ImageView voiceIconView;
    private int gender = -1;

    private MediaPlayer mediaPlayer;
    private AnimationDrawable voiceAnimation = null;
    /**
     * Decides whether a tap on the play row starts or stops audio. It becomes true only after
     * playback setup succeeds and is reset by stopPlayVoice.
     */
    private boolean isPlayingAudio;

    /**
     * 0 hides the action button. 1 means the user is a contact and the button opens a chat. 2
     * means a non-contact and the button sends a friend request.
     */
    private int actionType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkbang_activity_user_profile);

        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Profile callbacks reach this screen only while it is in the foreground. onPause removes
        // the listener, so the manager does not call a paused activity.
        TalkbangUserInfoManager.getInstance().addUserInfoLoadListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalkbangUserInfoManager.getInstance().removeUserInfoLoadListener(this);
    }

    private void initView() {
        headAvatar = (ImageView) findViewById(R.id.profile_avatar);
        rlAvatar = (RelativeLayout) findViewById(R.id.rl_profile_avatar);
        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
        tvNationality = (TextView) findViewById(R.id.tv_nationality);
        tvSignature = (TextView) findViewById(R.id.tv_signature);

        tvAudioIntroduction = (TextView) findViewById(R.id.tv_audio_introduction);
        voiceIconView = (ImageView) findViewById(R.id.iv_audio_animation);
        rlPlayAudio = (RelativeLayout) findViewById(R.id.rl_press_to_play);
        isPlayingAudio = false;

        tvTxtIntroduction = (TextView) findViewById(R.id.tv_txt_introduction);

        rlAddFriend = (RelativeLayout) findViewById(R.id.rl_press_to_speak);

        tvActionView = (TextView) findViewById(R.id.action_view);


        // Computed once here, and both the button label and onClick read this value. A contact
        // added while the screen is open therefore does not change the button until the activity
        // is recreated.
        actionType = getActionType();
        if(actionType == 0){
            rlAddFriend.setVisibility(View.GONE);
        }else if(actionType == 1){
            tvActionView.setText(R.string.send_message);
        }else{
            tvActionView.setText(R.string.add_friend);
        }
    }

    private void initListener() {
        // Without the extra, nothing is shown and no request is made, though the click listeners
        // are still set.
        String userName = getIntent().getStringExtra("username");

        rlAddFriend.setOnClickListener(this);
        rlPlayAudio.setOnClickListener(this);

        if (null != userName) {
            showProfile(userName);
            // The current user's profile is not fetched again. For other users, the server reply
            // arrives later through onGetUserInfoSucceeded.
            if (!userName.equals(EMClient.getInstance().getCurrentUser())) {
                // 从服务器查询该用户的详细信息
                TalkbangUserInfoManager.getInstance().getProfileFromServer(userName);
            }
        }
    }

    /**
     * EaseUserUtils fills in the nick and avatar first, and each non-null field of the cached
     * profile then overrides them. A null field leaves the view as it was. This runs again
     * whenever a fresh profile loads, so it must work when repeated.
     */
    private void showProfile(String userName) {
        EaseUserUtils.setUserNick(userName, tvNickName);
        EaseUserUtils.setUserAvatar(this, userName, headAvatar);

        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userName);
        if (null != userProfile.getAvatar())
            Glide.with(this).load(userProfile.getAvatar()).apply(RequestOptions.placeholderOf(R.drawable.ease_default_avatar).diskCacheStrategy(DiskCacheStrategy.ALL)).into(headAvatar);

        if (null != userProfile.getNick_name())
            tvNickName.setText(userProfile.getNick_name());

        if (null != userProfile.getNationality())
            tvNationality.setText(userProfile.getNationality());

        if (null != userProfile.getSignature())
            tvSignature.setText(userProfile.getSignature());

        // A null or empty text introduction shows the default string in gray instead of an empty
        // line.
        if (null != userProfile.getTxt_introduction() && userProfile.getTxt_introduction().length() > 0) {
            tvTxtIntroduction.setTextColor(Color.BLACK);    // #TODO: use color resource
            tvTxtIntroduction.setText(userProfile.getTxt_introduction());
        } else {
            tvTxtIntroduction.setTextColor(Color.GRAY);
            tvTxtIntroduction.setText(getString(R.string.default_user_profile_txt));
        }

        // The play row appears only when an audio URL exists, which is the same condition
        // playAudioIntroduction checks before playing.
        if (null != userProfile.getAudio_introduction()) {
            rlPlayAudio.setVisibility(View.VISIBLE);
        } else {
            rlPlayAudio.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The action branch only tells 1 apart from every other value, so 2 sends a friend
        // request. A 0 never arrives here because the button is hidden.
        switch (v.getId()) {
            case R.id.rl_press_to_play:
                playAudioIntroduction();
                break;
            case R.id.rl_press_to_speak:
                if (actionType == 1) { // send message
                    sendMessage();
                } else {
                    addFriend();
                }
            default:
                break;
        }
    }

    /**
     * The profile is read again at tap time, so an audio URL that loaded after the screen opened
     * is still used.
     */
    private void playAudioIntroduction() {
        if (!isPlayingAudio) {
            String userName = getIntent().getStringExtra("username");
            TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userName);
            if (null == userProfile || null == userProfile.getAudio_introduction()) {
                return;
            }
            startPlayVoice(userProfile.getAudio_introduction());
        } else {
            stopPlayVoice();
        }
    }

    /**
     * 播放语音
     */
    private void startPlayVoice(String audioUrl) {

        // The speaker setting picks the output. With the speaker on, it uses normal mode,
        // speakerphone and the ring stream; otherwise it uses in-call mode, the earpiece and the
        // voice-call stream. stopPlayVoice resets the mode to normal in both cases.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();

        if (EaseUI.getInstance().getSettingsProvider().isSpeakerOpened()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        } else {
            audioManager.setSpeakerphoneOn(false);// 关闭扬声器
            // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            // 播放录音
            mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
            prepareAndPlay(mediaPlayer);
            // The player is released and nulled before stopPlayVoice is called. stopPlayVoice then
            // skips its own stop and release, and only stops the animation, resets the audio mode
            // and clears the flag.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice(); // stop animation
                }
            });
            // The flag is set only after prepareAsync() is accepted. If a step fails, it stays
            // false, the player is released and the next tap tries again.
            isPlayingAudio = true;
            showAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(this, R.string.toast_play_audio_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Each step tolerates having nothing to stop, so back and onDestroy call it whether or not
     * audio is playing. The audio mode is always set back to normal, and the icon returns to its
     * static image.
     */
    public void stopPlayVoice() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
            voiceIconView.setImageResource(R.drawable.ease_chatfrom_voice_playing);
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        isPlayingAudio = false;
    }

    private void showAnimation() {
        // 播放动画
        voiceIconView.setImageResource(R.anim.voice_from_icon);
        // The resource set above yields an AnimationDrawable, which is kept so stopPlayVoice can
        // stop it.
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    /**
     * The result is 0 without a username or unless the contact map is a Hashtable. In that case it
     * is 1 if the username is a contact and 2 otherwise. The lookup runs on a clone of the map.
     */
    private int getActionType()
    {
        int actionType = 0;
        Map<String, EaseUser> contactsMap = DemoHelper.getInstance().getContactList();
        if (contactsMap instanceof Hashtable<?, ?> && getIntent().getStringExtra("username") != null) {
            Hashtable<String, EaseUser> newContactsMap = (Hashtable<String, EaseUser>) ((Hashtable<String, EaseUser>) contactsMap).clone();
            if (newContactsMap.containsKey(getIntent().getStringExtra("username"))) {
                actionType = 1;
            } else {
                actionType = 2;
            }
        }
        return actionType;
    }

    /**
     * The request reason is built from the user's nick name. Without a cached profile that has
     * one, nothing happens.
     */
    private void addFriend() {
        final String toAddUsername = getIntent().getStringExtra("username");

        final TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(toAddUsername);
        if (null == userProfile || null == userProfile.getNick_name()) {
            return;
        }

        progressDialog = new ProgressDialog(this);
        String stringRequest = getResources().getString(R.string.Is_sending_a_request);
        progressDialog.setMessage(stringRequest);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // addContact runs on a new thread. Both outcomes switch back through runOnUiThread to
        // dismiss the dialog and show a toast, because views may only be touched on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // demo写死了个reason，实际应该让用户手动填入
                    String reason = getResources().getString(R.string.Add_a_friend_prefix) + userProfile.getNick_name();
                    EMClient.getInstance().contactManager().addContact(toAddUsername, reason);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.send_successful), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Request_add_buddy_failure),
                                    Toast.LENGTH_LONG).show();
                            Log.i(TAG, e.getMessage());
                        }
                    });

                }
            }
        }).start();
    }

    private void sendMessage() {

        String userName = getIntent().getStringExtra("username");
        // ChatActivity receives the user under the key "userId", not "username".
        startActivity(new Intent(this, ChatActivity.class).putExtra("userId", userName));
    }

    @Override
    public void onGetUserInfoSucceeded(TalkbangUserProfile userProfile) {
        String userName = getIntent().getStringExtra("username");
        if (userName.contentEquals(userProfile.getEasemob_username())) {
            showProfile(userName);
        }
    }

    @Override
    public void onGetUserInfoFailed(String errMsg) {
        // handle query error
        Toast.makeText(this, R.string.toast_load_profile_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void back(View view) {
        // Playback stops when the user leaves through the back control, so audio does not continue
        // after the screen closes.
        super.back(view);
        stopPlayVoice();
    }

    @Override
    protected void onDestroy() {
        // Releases any player still held and restores the normal audio mode.
        super.onDestroy();
        stopPlayVoice();
    }
}
