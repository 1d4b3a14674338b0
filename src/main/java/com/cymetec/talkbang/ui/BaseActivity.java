package com.cymetec.talkbang.ui;

import android.app.Activity;
import android.view.View;

public class BaseActivity extends Activity {
    public void back(View view) {
        finish();
    }
}
