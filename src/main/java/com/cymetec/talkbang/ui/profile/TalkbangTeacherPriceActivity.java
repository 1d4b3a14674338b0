/*
 * Takes an hourly teaching price from the current user and sends it to TalkbangTeacherInfoManager
 * as teacher info, along with per-minute and per-second prices derived from it. A progress dialog
 * stays up until the manager reports back through TeacherInfoListener, which is registered only
 * while the screen is resumed. A status of 1 closes the screen, a status or error code of 2 shows
 * the over-threshold message, and any other value shows a general failure. The two get-info
 * callbacks do nothing.
 */
package com.cymetec.talkbang.ui.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.TalkbangTeacherInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangTeacherInfo;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.ui.BaseActivity;
import com.hyphenate.chat.EMClient;

/**
 * Serves both as the save button's click handler and as the listener for the results of
 * teacher-info requests.
 */
public class TalkbangTeacherPriceActivity extends BaseActivity implements View.OnClickListener,
        TalkbangTeacherInfoManager.TeacherInfoListener {
    private TextView tvSave;
    private EditText etPrice;
    protected static final String TAG = "TeacherPriceActivity";
    /**
     * A new dialog is created for each save and is dismissed by whichever save callback arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkbang_activity_teacher_price);
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Results are only received while resumed, so a reply that arrives after onPause leaves
        // the dialog showing.
        TalkbangTeacherInfoManager.getInstance().addUserInfoListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        TalkbangTeacherInfoManager.getInstance().removeUserInfoListener(this);

    }

    private void initView() {
        tvSave = (TextView) this.findViewById(R.id.tv_save_teacher_info);
        etPrice = (EditText) this.findViewById(R.id.et_input_price);
    }

    private void initListener() {
        tvSave.setOnClickListener(this);
        etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden on every focus change, whether focus is gained or lost.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_save_teacher_info:
                saveTeacherInfo();
                break;
            default:
                break;
        }
    }

    private void saveTeacherInfo() {
        // Clearing focus fires the listener above, so the keyboard closes before parsing.
        etPrice.clearFocus();

        // An empty or non-numeric price shows a toast and sends nothing.
        double price;
        try {
            // parseDouble ignores surrounding whitespace and accepts forms such as "-5" or "1e2".
            // An empty field throws and goes to the catch.
            price = Double.parseDouble(etPrice.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.toast_price_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        String userEmail = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(userEmail);
        TalkbangTeacherInfo teacherInfo = new TalkbangTeacherInfo();
        teacherInfo.setUid(userProfile.getUid());
        teacherInfo.setPrice_hour(price);
        // For example, 120 per hour gives 2.0 per minute and about 0.0333 per second.
        teacherInfo.setPrice_minute(price/60);
        teacherInfo.setPrice_second(price/3600);
        // The request goes out before the dialog is built, so a very fast callback could run
        // before progressDialog is assigned.
        TalkbangTeacherInfoManager.getInstance().saveTeacherInfo(teacherInfo);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Canceling only closes the dialog. The request keeps going, and its callback still calls
        // dismiss.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        progressDialog.setMessage(getString(R.string.updating));
        progressDialog.show();
    }

    @Override
    public void onSaveTeacherInfoSucceeded(int uid, int status) {
        progressDialog.dismiss();
        // Status 1 means the price was accepted and the screen closes. Status 2 means the price is
        // over the server's threshold.
        if (status == 1) {
            back(null);
        }
        else if( status == 2) {
            Toast.makeText(this, R.string.teach_price_over_threshhold, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.updating_failed, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onSaveTeacherInfoFailed(int errorCode) {
        progressDialog.dismiss();
        // Error code 2 gets the same threshold message as status 2 in the success callback.
        if( errorCode == 2) {
            Toast.makeText(this, R.string.teach_price_over_threshhold, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.updating_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetTeacherInfoFailed() {

    }

    @Override
    public void onGetTeacherInfoSucceeded(TalkbangTeacherInfo teacher) {

    }
}
