/*
 * Edits the text and voice self-introduction of the profile whose easemob username arrives as the
 * "username" intent extra, fetching it from TalkbangProfileManager each time it is needed. Holding
 * the talk button records through EaseVoiceRecorderView; the finished file is uploaded with
 * AliyunOSSUtil and the returned string becomes the audio introduction. Tapping the play area
 * toggles playback of that value, with isPlayingAudio choosing between startPlayVoice and
 * stopPlayVoice and a frame animation running meanwhile. Save requires both fields to be non-empty
 * and hands the profile to TalkbangUserInfoManager, whose success callback stores it in
 * TalkbangProfileManager and leaves the screen. The save listener is registered only between
 * onResume and onPause.
 */
package com.cymetec.talkbang.ui;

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
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;

public class TalkbangSelfIntroductionActivity extends BaseActivity implements View.OnClickListener,TalkbangUserInfoManager.UserInfoSaveListener {

	protected static final String TAG = "SelfIntroduction";
	private View saveButton;
	private View buttonPressToSpeak;
	private EditText editText;
	private EaseVoiceRecorderView voiceRecorderView;
	private View playLayout;
	private MediaPlayer mediaPlayer;
	private ImageView voiceIconView;
	private AnimationDrawable voiceAnimation = null;
	/**
	 * Set in startPlayVoice and cleared by stopPlayVoice; it decides whether a tap starts or stops
	 * playback and whether onDestroy must stop it.
	 */
	private boolean isPlayingAudio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talkbang_activity_self_introduction);
		initView();
		initListener();
	}
    @Override
    protected void onResume() {
        super.onResume();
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
        // stopPlayVoice uses voiceAnimation, which is assigned only by showAnimation, so it is
        // called here only after playback has started.
        if (isPlayingAudio) {
            stopPlayVoice();
        }
    }


	private void initView() {
		saveButton = findViewById(R.id.btn_save_introduction);
		editText = (EditText) findViewById(R.id.et_self_introduction);
		playLayout = findViewById(R.id.rl_audio_play);
		buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
		voiceRecorderView = (EaseVoiceRecorderView) findViewById(R.id.voice_recorder);
		voiceIconView = (ImageView) findViewById(R.id.iv_audio_animation);
		isPlayingAudio = false;
		

		String easemob_username = getIntent().getStringExtra("username");
		// A profile must exist for this username, because its fields are read directly.
		TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(easemob_username);
		// Only a non-empty stored introduction is copied into the field.
		if (profile.getTxt_introduction() != null && !profile.getTxt_introduction().isEmpty()) {
			editText.setText(profile.getTxt_introduction());
		}
		// The play area is shown only when an audio introduction exists; a finished recording
		// reveals it later.
		if (profile.getAudio_introduction() != null && !profile.getAudio_introduction().isEmpty()) {
			playLayout.setVisibility(View.VISIBLE);
		} else {
			playLayout.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		saveButton.setOnClickListener(this);
		playLayout.setOnClickListener(this);
		buttonPressToSpeak.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The recorder view takes the touch events and records while the button is held;
				// the callback runs once a recording is complete.
				return voiceRecorderView.onPressToSpeakBtnTouch(v, event, new EaseVoiceRecorderView.EaseVoiceRecorderCallback() {
					
					@Override
					public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
						Log.i(TAG,voiceFilePath);
						// The returned string becomes the audio introduction on the object
						// getUserProfile returns; playback and saveProfile see it only if later
						// lookups return that same object.
						String url = AliyunOSSUtil.upload(getApplicationContext(),voiceFilePath);
						Log.i(TAG,url);
						playLayout.setVisibility(View.VISIBLE);
						String username = getIntent().getStringExtra("username");
						TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(username);
						profile.setAudio_introduction(url);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_save_introduction) {
			saveProfile();
		} else if (id == R.id.rl_audio_play) {
			// Hides the soft keyboard from the text field, then toggles playback.
			InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			playAudioIntroduction();
		}
	}
	
	/**
	 * 播放自我介绍的音频
	 */
	private void playAudioIntroduction() {
		if (!isPlayingAudio) {
			String easemob_username = getIntent().getStringExtra("username");
			TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(easemob_username);
			// A missing profile or null audio ends the tap silently, with no toast.
			if (profile==null||profile.getAudio_introduction()==null) {
				return;
			} else {
				startPlayVoice(profile.getAudio_introduction());
			}
		} else {
			stopPlayVoice();
		}
	}
	
	private void startPlayVoice(String filePath) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// The EaseUI speaker setting picks the route: speakerphone with the ring stream, or
		// earpiece in call mode with the voice-call stream; stopPlayVoice returns the mode to
		// normal.
		if (EaseUI.getInstance().getSettingsProvider().isSpeakerOpened()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}

		try {
			// filePath is the stored upload URL, so it is parsed as a Uri.
			mediaPlayer.setDataSource(this,Uri.parse(filePath));
			prepareAndPlay(mediaPlayer);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing and nulling the player before stopPlayVoice makes its null check
					// skip stopping an already released player.
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayVoice(); // stop animation
				}

			});
			// Set while preparing so that a tap during playback takes the stop branch. If any step
			// throws, the flag stays false, no animation starts and the player is released.
			isPlayingAudio = true;
			showAnimation();
		} catch (Exception e) {
			e.printStackTrace();
			// Frees the partly set-up player before showing the failure toast.
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(this, R.string.toast_play_audio_failed, Toast.LENGTH_SHORT).show();
		}
	}
	

	
	public void stopPlayVoice() {
		// Stops the frames and restores the still icon; this needs voiceAnimation already set by
		// showAnimation.
		voiceAnimation.stop();
		voiceIconView.setImageResource(R.drawable.ease_chatfrom_voice_playing);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		// stop play voice
		if (mediaPlayer != null) {
			// Reached when the user stops playback with a tap; startPlayVoice always creates a new
			// player.
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlayingAudio = false;
	}
	
	// show the voice playing animation
	private void showAnimation() {
		// Setting this resource makes getDrawable return the AnimationDrawable that the cast below
		// requires.
		voiceIconView.setImageResource(R.anim.voice_from_icon);
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	
	private void saveProfile() {
		String easemob_username = getIntent().getStringExtra("username");
		TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(easemob_username);
		String content = editText.getText().toString();
		// Empty text keeps the stored introduction: with "hi" stored and the field cleared, the
		// text stays "hi" and the save goes on.
		if (content!=null && !content.isEmpty()) {
			profile.setTxt_introduction(content);
		}
		if(profile.getTxt_introduction()==null || profile.getTxt_introduction().isEmpty()){
			Toast.makeText(TalkbangSelfIntroductionActivity.this, R.string.toast_txt_introduction_not_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// A profile without an audio introduction is not sent, so a recording must exist before
		// saving.
		if (profile.getAudio_introduction()==null || profile.getAudio_introduction().isEmpty()){
			Toast.makeText(TalkbangSelfIntroductionActivity.this, R.string.toast_audio_introduction_not_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// The result arrives through onSaveUserInfoSucceeded or onSaveUserInfoFailed, and only
		// while this screen is registered.
		TalkbangUserInfoManager.getInstance().saveUserProfile(profile);
	}
	
	
	@Override
	public void onSaveUserInfoSucceeded() {
		String easemob_username = getIntent().getStringExtra("username");
		TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(easemob_username);
		// Looks the profile up again by username, stores it in the profile manager, and then
		// leaves the screen through back.
		TalkbangProfileManager.getInstance().saveOrUpdateProfile(profile);
		Toast.makeText(TalkbangSelfIntroductionActivity.this, "save user info succeed!", Toast.LENGTH_SHORT).show();
		back(null);
	}
	@Override
	public void onSaveUserInfoFailed() {
		// The edited values are left as they are, so the user can tap Save again.
		Toast.makeText(TalkbangSelfIntroductionActivity.this, "save user info failed, please try again!", Toast.LENGTH_SHORT).show();
	}
}
