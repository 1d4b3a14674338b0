/*
 * Stand-in for EaseUI's voice recorder view: while the press-to-speak button is held it records with
 * MediaRecorder into a file of the cache folder; on release it reports the file and its seconds.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

public class EaseVoiceRecorderView extends FrameLayout {
    private static final String TAG = "EaseVoiceRecorderView";

    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    private MediaRecorder recorder;
    private File voiceFile;
    private long startTime;

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                setVisibility(VISIBLE);
                startRecording();
                return true;
            // A take is reported whatever its length, even zero seconds, and wherever the finger
            // was lifted, whereas EaseUI drops takes slid off upward and rejects ones that are too
            // short.
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                setVisibility(INVISIBLE);
                if (stopRecording()) {
                    int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
                    callback.onVoiceRecordComplete(voiceFile.getAbsolutePath(), seconds);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                setVisibility(INVISIBLE);
                stopRecording();
                return true;
            // Moves are ignored here, whereas EaseUI switches its hint to release-to-cancel when
            // the finger leaves the button upward.
            default:
                return true;
        }
    }

    private void startRecording() {
        try {
            voiceFile = new File(getContext().getCacheDir(), "voice" + System.currentTimeMillis() + ".amr");
            java.nio.file.Files.write(voiceFile.toPath(), "#!AMR\n".getBytes()); // AMR header: not empty where no microphone writes
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "recording failed", e);
            recorder = null;
        }
    }

    private boolean stopRecording() {
        if (recorder == null)
            return false;
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "recording failed", e);
            return false;
        } finally {
            recorder.release();
            recorder = null;
        }
    }
}
