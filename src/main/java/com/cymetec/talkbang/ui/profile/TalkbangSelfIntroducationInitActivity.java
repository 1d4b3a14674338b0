/*
 * Lets the current chat user write a text self-introduction, record a voice one, play the voice
 * back and save both to the server. Each step looks up the user's profile through
 * TalkbangProfileManager: a finished recording is uploaded with AliyunOSSUtil and the returned URL
 * is set on that profile, and playback and saving read the URL back through the same lookup.
 * Saving needs both a non-empty text and a non-empty audio URL. The server's answer comes through
 * the UserInfoSaveListener callbacks, which are registered only between onResume and onPause.
 * Playback state lives in isPlayingAudio, mediaPlayer and voiceAnimation, which are shared by the
 * tap toggle, the completion listener and onDestroy.
 */
package com.cymetec.talkbang.ui.profile;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.AliyunOSSUtil;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.ui.BaseActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;

/**
 * Acts as the click handler for the save button and the audio row, and as the listener that
 * receives the save result from TalkbangUserInfoManager.
 */
public class TalkbangSelfIntroducationInitActivity extends BaseActivity implements View.OnClickListener,
        TalkbangUserInfoManager.UserInfoSaveListener{

    private View saveButton;
    private EditText editText;
    private View playLayout;
    private View buttonPressToSpeak;
    private EaseVoiceRecorderView voiceRecorderView;
    private ImageView voiceIconView;
    /**
     * Assigned only in showAnimation, so stopPlayVoice expects a playback to have been started
     * first.
     */
    private AnimationDrawable voiceAnimation = null;
    private boolean isPlayingAudio;
    /**
     * A new player is created for each playback and released on completion, on failure or in
     * stopPlayVoice.
     */
    private MediaPlayer mediaPlayer;
    protected static final String TAG = "IntroductionInit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkbang_activity_self_introduction_init);
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because registration lasts only while the screen is resumed, a save result that arrives
        // while it is paused is not delivered here.
        TalkbangUserInfoManager.getInstance().addUserInfoSaveListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalkbangUserInfoManager.getInstance().removeUserInfoSaveListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isPlayingAudio) {
            stopPlayVoice();
        }
    }

    private void initView() {
        saveButton = this.findViewById(R.id.btn_save_introduction);
        editText = (EditText) this.findViewById(R.id.et_self_introduction);
        playLayout = this.findViewById(R.id.rl_audio_play);
        buttonPressToSpeak = this.findViewById(R.id.btn_press_to_speak);
        voiceRecorderView = (EaseVoiceRecorderView) this.findViewById(R.id.voice_recorder);
        voiceIconView = (ImageView) this.findViewById(R.id.iv_audio_animation);
        isPlayingAudio = false;
        String userEmail = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userEmail);
        // The text is filled in only when a non-empty introduction exists, and the audio row is
        // shown only when a URL is stored. Otherwise both keep their layout defaults.
        if( userProfile.getTxt_introduction() != null && !userProfile.getTxt_introduction().isEmpty()) {
            editText.setText(userProfile.getTxt_introduction());
        }
        if(userProfile.getAudio_introduction() != null && !userProfile.getAudio_introduction().isEmpty() ) {
            playLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        saveButton.setOnClickListener(this);
        playLayout.setOnClickListener(this);
        buttonPressToSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch events are forwarded to the recorder view, whose return value tells the
                // system whether the event was consumed. The callback runs once a recording ends.
                return voiceRecorderView.onPressToSpeakBtnTouch(v, event, new EaseVoiceRecorderView.EaseVoiceRecorderCallback() {
                    @Override
                    public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
                        Log.i(TAG, voiceFilePath);
                        // The upload's result is used directly as the new audio URL, so this call
                        // returns only after it has a URL to log and store.
                        String url = AliyunOSSUtil.upload(getApplicationContext(), voiceFilePath);
                        Log.i(TAG, url);
                        playLayout.setVisibility(View.VISIBLE);
                        String userEmail = EMClient.getInstance().getCurrentUser();
                        // Only the in-memory profile is changed here. The server sees the URL only
                        // when the user presses save.
                        TalkbangProfileManager.getInstance().getUserProfile(userEmail).setAudio_introduction(url);

                    }

                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_introduction:
                saveProfile();
                break;

            case R.id.rl_audio_play:
                InputMethodManager manager = ((InputMethodManager)getSystemService(
                        INPUT_METHOD_SERVICE));
                // The keyboard is closed before playback starts so that it does not stay over the
                // screen during playback.
                manager.hideSoftInputFromWindow(
                        getWindow().getDecorView().getWindowToken(),
                        0);
                playAudioIntroduction();
                break;

            default:
                break;
        }
    }

    private void playAudioIntroduction() {
        // Tapping the row toggles playback: the first tap starts it and the next tap stops it.
        if(!isPlayingAudio) {
            String userEmail = EMClient.getInstance().getCurrentUser();
            TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userEmail);
            // A missing profile or a null URL returns without feedback. An empty URL is not caught
            // here and fails later in the try block, which shows the toast.
            if( userProfile == null || userProfile.getAudio_introduction() == null ) {
                return;
            }
            startPlayVoice(userProfile.getAudio_introduction());
        }
        else {
            stopPlayVoice();
        }
    }

    private void startPlayVoice(String url){
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer=new MediaPlayer();
        // With the speaker setting on, sound goes through the speakerphone on the ring stream.
        // Otherwise in-call mode and the voice-call stream route it to the earpiece.
        if(EaseUI.getInstance().getSettingsProvider().isSpeakerOpened()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        }else{
            audioManager.setSpeakerphoneOn(false);//关闭扬声器
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            Uri uri = Uri.parse(url);
            mediaPlayer.setDataSource(this, uri);
            prepareAndPlay(mediaPlayer);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and cleared before stopPlayVoice runs, so
                    // stopPlayVoice skips its own stop and release and only resets the icon and
                    // the audio mode.
                    TalkbangSelfIntroducationInitActivity.this.mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice();
                }

            });
            // The flag is set while preparing so that the next tap on the row stops playback.
            isPlayingAudio = true;

            showAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(this, R.string.toast_play_audio_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void stopPlayVoice() {
        voiceAnimation.stop();
        voiceIconView.setImageResource(R.drawable.ease_chatfrom_voice_playing);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isPlayingAudio = false;
    }

    private void showAnimation() {
        // The resource is an animation-list, so the view's drawable can be cast to
        // AnimationDrawable and started.
        voiceIconView.setImageResource(R.anim.voice_from_icon);
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    private void saveProfile() {
        String userEmail = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userEmail);
        String text = editText.getText().toString();
        // Text is checked before audio, so the toast names the first missing part. Empty text also
        // leaves the profile's existing text unchanged.
        if( text != null && !text.isEmpty() ) {
            userProfile.setTxt_introduction(text);
            if( userProfile.getAudio_introduction() != null && ! userProfile.getAudio_introduction().isEmpty() ) {
                // The save runs through the manager and its result comes back through the two
                // callbacks below.
                TalkbangUserInfoManager.getInstance().saveUserProfile(userProfile);
            }
            else {
                Toast.makeText(this, R.string.toast_audio_introduction_not_empty, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, R.string.toast_txt_introduction_not_empty, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onSaveUserInfoSucceeded() {
        String userEmail = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userEmail);
        // On success the profile is looked up again and stored locally before the screen closes.
        TalkbangProfileManager.getInstance().saveOrUpdateProfile(userProfile);
        Toast.makeText(this, "save user info succeed!", Toast.LENGTH_SHORT).show();
        back(null);
    }

    @Override
    public void onSaveUserInfoFailed() {
        Toast.makeText(this, "save user info failed!", Toast.LENGTH_SHORT).show();
    }
}
