package com.cymetec.talkbang.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import com.cymetec.talkbang.R;

public class BaseActivity extends Activity {
    public void back(View view) {
        finish();
    }

    /**
     * Prepares the player off the main thread and starts it once it is ready. A source that fails
     * to load shows a toast; returning false lets the player's completion listener clean up.
     */
    protected void prepareAndPlay(MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(BaseActivity.this, R.string.toast_play_audio_failed, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        player.prepareAsync();
    }
}
