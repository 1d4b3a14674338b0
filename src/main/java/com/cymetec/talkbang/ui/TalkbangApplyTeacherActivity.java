/*
 * Lets a user fill in the profile fields needed to apply as a teacher, then submit the
 * application. Row clicks go through onClick to one of several flows: a text-edit dialog, a gender
 * choice dialog, an image pick-then-crop flow, or the self-introduction screen. Each edit changes
 * the cached profile object from TalkbangProfileManager and hands it to
 * TalkbangUserInfoManager.saveUserProfile. Save and application outcomes come back through the two
 * listener interfaces, which are registered in onResume and removed in onPause. Edits target the
 * "username" intent extra, while the completeness check and the submission read the logged-in chat
 * user.
 */
package com.cymetec.talkbang.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetec.talkbang.DemoHelper;
import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.AliyunOSSUtil;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.utils.TalkbangStringUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TalkbangApplyTeacherActivity extends BaseActivity implements View.OnClickListener, TalkbangUserInfoManager.TeacherApplicationListener, TalkbangUserInfoManager.UserInfoSaveListener {
    protected static final String TAG = "ApplyTeacherActivity";

    private RelativeLayout rlAvatar;
    private ImageView headAvatar;
    private RelativeLayout rlNickName;
    private TextView tvNickName;
    private RelativeLayout rlGender;
    private TextView tvGender;
    private RelativeLayout rlNationality;
    private TextView tvNationality;
    private RelativeLayout rlSignature;
    private TextView tvSignature;
    private RelativeLayout rlSelfIntroduction;
    private TextView tvSelfIntroduction;
    /**
     * Hint text that is made visible when checkUserProfile fails, and is reused to show a failure
     * reason in red.
     */
    private TextView tvHintProvideAll;
    private RelativeLayout rlSubmit;
    
    /**
     * Edit type codes carried from onClick through editUserTxtInfo to getToast and
     * updateUserProfile; all three switches treat any value other than 1 or 2 as the signature.
     */
    private static final int EDIT_NICKNAME = 1;
    private static final int EDIT_NATIONALITY = 2;
    private static final int EDIT_SIGNATURE = 3;
    /**
     * Request codes for onActivityResult: the gallery pick returns under 1 and the crop screen
     * under 2. They share numbers with the edit codes, but the two sets are never compared.
     */
    private static final int REQUESTCODE_PICK = 1;
    private static final int REQUESTCODE_CUTTING = 2;
    /**
     * Progress dialog shared by updateRemoteNick and uploadUserAvatar; each call replaces the
     * reference, and the worker's UI callback dismisses whichever dialog is stored at that moment.
     */
    private ProgressDialog dialog;
    /**
     * Holds the most recently created gender or submit-confirmation dialog so its button handlers
     * can dismiss it; editGender and submitApplication both overwrite it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkbang_activity_apply_to_be_teacher);
        initView();
        initListener();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the removals in onPause, so this activity is registered as a listener only
        // between resume and pause.
        TalkbangUserInfoManager.getInstance().addApplyTeacherListener(this);
        TalkbangUserInfoManager.getInstance().addUserInfoSaveListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalkbangUserInfoManager.getInstance().removeApplyTeacherListener(this);
        TalkbangUserInfoManager.getInstance().removeUserInfoSaveListener(this);
    }

    private void initView() {
        headAvatar = findViewById(R.id.user_head_avatar);
        rlAvatar = findViewById(R.id.rl_avatar);
        tvNickName = findViewById(R.id.user_nickname);
        rlNickName = findViewById(R.id.rl_nickname);
        tvGender = findViewById(R.id.gender);
        rlGender = findViewById(R.id.rl_gender);
        tvNationality = findViewById(R.id.nationality);
        rlNationality = findViewById(R.id.rl_nationality);
        tvSignature = findViewById(R.id.signature);
        rlSignature = findViewById(R.id.rl_signature);
        tvSelfIntroduction = findViewById(R.id.self_introduction);
        rlSelfIntroduction = findViewById(R.id.rl_self_introduction);
        tvHintProvideAll = findViewById(R.id.tv_apply_teacher_provide_all);
        rlSubmit = findViewById(R.id.rl_apply_teacher_submit);

    }

    private void initListener() {
        // The profile owner comes from the launching intent. Without the extra, no profile is
        // shown and the rows keep their layout text, though the click listeners are still set.
        String username = getIntent().getStringExtra("username");
        rlAvatar.setOnClickListener(this);
        rlNickName.setOnClickListener(this);
        rlGender.setOnClickListener(this);
        rlNationality.setOnClickListener(this);
        rlSignature.setOnClickListener(this);
        rlSelfIntroduction.setOnClickListener(this);
        rlSubmit.setOnClickListener(this);
        headAvatar.setOnClickListener(this);
        if(username != null) {
            showProfile(username);
            // Any user other than the logged-in one gets a remote fetch after the local display;
            // on success it overwrites the nickname and avatar. The logged-in user sees only local
            // data.
            if(!username.equals(EMClient.getInstance().getCurrentUser())){
                asyncFetchUserInfo(username);
            }
        }
        
    }

    private void showProfile(String username) {
        EaseUserUtils.setUserNick(username, tvNickName);
        EaseUserUtils.setUserAvatar(this, username, headAvatar);
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        if(userProfile.getNationality() != null)
            tvNationality.setText(userProfile.getNationality());
        if(userProfile.getSignature() != null)
            tvSignature.setText(userProfile.getSignature());
        // Gender 0 shows male and 1 female; any other value, such as -1, leaves the gender text as
        // laid out.
        if(userProfile.getGender() == 0) {
            tvGender.setText(getString(R.string.setting_gender_male));
        }else if(userProfile.getGender() == 1) {
            tvGender.setText(getString(R.string.setting_gender_female));
        }
    }

    @Override
    public void onClick(View v) {
        // Both the avatar row and the avatar image itself start the pick-then-crop flow.
        switch (v.getId()) {
            case R.id.rl_avatar:
            case R.id.user_head_avatar:
                // 修改头像
                uploadHeadPhoto();
                break;
            case R.id.rl_nickname:
                // 修改昵称
                editUserTxtInfo(EDIT_NICKNAME);
                break;
            case R.id.rl_gender:
                editGender();
                break;
            case R.id.rl_nationality:
                // 修改国籍
                editUserTxtInfo(EDIT_NATIONALITY);
                break;
            case R.id.rl_signature:
                // 修改个性签名
                editUserTxtInfo(EDIT_SIGNATURE);
                break;
            case R.id.rl_self_introduction:
                // The self-introduction screen is always opened for the logged-in user, which is
                // also the user whose introductions checkUserProfile later reads.
                startActivity(new Intent(this, TalkbangSelfIntroductionActivity.class)
                                .putExtra("setting", true)
                                .putExtra("username", EMClient.getInstance().getCurrentUser())
                );
                break;
            case R.id.rl_apply_teacher_submit:
                submitApplication();
                break;
        }
    }

    /**
     * Picks the empty-input warning for an edit type: type 2 gives the nationality message, and 3
     * or any unknown value gives the signature message.
     */
    private String getToast(int type) {
        String returnStr;
        switch (type) {
            case EDIT_NICKNAME:
                returnStr = getString(R.string.toast_nick_not_isnull);
                break;
            case EDIT_NATIONALITY:
                returnStr = getString(R.string.toast_nationality_not_isnull);
                break;
            default:
                returnStr = getString(R.string.toast_signature_not_isnull);
                break;
        }
        return returnStr;
    }


    /**
     * Builds a one-field input dialog whose title and hint follow the edit type. OK with empty
     * text only shows the matching warning and saves nothing. Whitespace-only input passes,
     * because TextUtils.isEmpty checks only for length zero. Non-empty text goes to
     * updateUserProfile untrimmed.
     */
    private void editUserTxtInfo(final int type) {
        final EditText editText = new EditText(this);
        editText.setHeight(240);
        String title;
        switch (type) {
            case EDIT_NICKNAME:
                title = getString(R.string.setting_nickname);
                break;
            case EDIT_NATIONALITY:
                title = getString(R.string.setting_nationality);
                break;
            default:
                title = getString(R.string.setting_signature);
                break;
        }
        editText.setHint(title);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setView(editText);
        builder.setPositiveButton(R.string.dl_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String content = editText.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    String toast = getToast(type);
                    Toast.makeText(TalkbangApplyTeacherActivity.this, toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                updateUserProfile(content, type);
            }
        });
        builder.setNegativeButton(R.string.dl_cancel, null);
        builder.show();
    }

    /**
     * Selection carried from the single-choice list to the OK handler; it is -1 only until
     * editGender first runs and resets it.
     */
    private int gender = -1;
    public void editGender() {
        // Reset to 0 to match the pre-checked first item. Pressing OK without touching the list
        // saves 0 (male); picking the second row and then OK saves 1 (female).
        gender = 0;
        final String[] items = new String[] {getString(R.string.setting_gender_male),getString(R.string.setting_gender_female)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.setting_gender));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gender = which;
            }
        });
        builder.setPositiveButton(R.string.dl_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The chosen index goes to updateUserGender; the gender row's text is not changed
                // here.
                updateUserGender(gender);
                alertDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * fetch the user info of the given user
     */
    public void asyncFetchUserInfo(final String username){
        // Goes through the demo helper's profile manager. On success the user is saved as a
        // contact even if the activity is finishing, but views are touched only while it is not.
        // Errors are ignored, so the locally shown values remain.
        DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo(username, new EMValueCallBack<EaseUser>() {

            @Override
            public void onSuccess(EaseUser user) {
                if (user != null) {
                    DemoHelper.getInstance().saveContact(user);
                    if (!isFinishing()) {
                        tvNickName.setText(user.getNickname());
                        // An empty avatar URL loads the bundled default image directly; a
                        // non-empty one shows the default as a placeholder while Glide loads the
                        // URL.
                        if (!TextUtils.isEmpty(user.getAvatar())) {
                            Glide.with(TalkbangApplyTeacherActivity.this).load(user.getAvatar())
                                    .apply(RequestOptions.placeholderOf(R.drawable.em_default_avatar)).into(headAvatar);
                        } else {
                            Glide.with(TalkbangApplyTeacherActivity.this).load(R.drawable.em_default_avatar).into(headAvatar);
                        }
                    }
                }
            }

            @Override
            public void onError(int error, String errorMsg) {

            }
        });
    }

    private void uploadHeadPhoto() {
        // Opens the gallery for any image type; the chosen URI returns to onActivityResult under
        // REQUESTCODE_PICK and moves on to the crop screen.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(pickIntent, REQUESTCODE_PICK);
    }

    /**
     * Mutates the cached profile object for the intent's username in place, then sends it to
     * saveUserProfile. The outcome is reported only through the save listener callbacks at the end
     * of the class.
     */
    private void updateUserProfile(String newContent, int whichEdit) {
        String username = getIntent().getStringExtra("username");
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        switch (whichEdit) {
            case EDIT_NICKNAME:
                userProfile.setNick_name(newContent);
                break;
            case EDIT_NATIONALITY:
                userProfile.setNationality(newContent);
                break;
            default:
                userProfile.setSignature(newContent);
                break;
        }
        TalkbangUserInfoManager.getInstance().saveUserProfile(userProfile);
    }

    /**
     * Saves the index from editGender (0 or 1) through the same cached-profile path as the text
     * edits.
     */
    private void updateUserGender(int gender) {
        String username = getIntent().getStringExtra("username");
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        userProfile.setGender(gender);
        TalkbangUserInfoManager.getInstance().saveUserProfile(userProfile);
    }

    /**
     * Stores the URL returned by the image upload on the cached profile and saves it the same way
     * as the text edits.
     */
    private void updateUserAvatar(String avatarUrl) {
        String username = getIntent().getStringExtra("username");
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        userProfile.setAvatar(avatarUrl);
        TalkbangUserInfoManager.getInstance().saveUserProfile(userProfile);
    }

    private void updateRemoteNick(final String nickName) {
        dialog = ProgressDialog.show(this, getString(R.string.dl_update_nick), getString(R.string.dl_waiting));
        // The nickname update runs on a worker thread. If the activity is finishing by then, it
        // returns without touching the dialog or views. Otherwise the result is posted to the UI
        // thread, which dismisses the dialog and, on success, sets the nickname row.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean updatenick = DemoHelper.getInstance().getUserProfileManager().updateCurrentUserNickName(nickName);
                if (TalkbangApplyTeacherActivity.this.isFinishing()) {
                    return;
                }
                if (!updatenick) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TalkbangApplyTeacherActivity.this, getString(R.string.toast_updatenick_fail), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(TalkbangApplyTeacherActivity.this, getString(R.string.toast_updatenick_success), Toast.LENGTH_SHORT).show();
                            tvNickName.setText(nickName);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a pick result that carries a URI moves on to cropping, and a crop result with data
        // goes to setPicToView. resultCode is not checked, so a result without data stops at these
        // guards.
        switch (requestCode) {
            case REQUESTCODE_PICK:
                if (data == null || data.getData() == null) {
                    return;
                }
                Log.i(TAG, data.getData().getPath());
                startPhotoZoom(data.getData());
                break;
            case REQUESTCODE_CUTTING:
                if (data != null) {
                    setPicToView(data);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    public void startPhotoZoom(Uri uri) {
        // Requests a crop through the crop action intent. If no app handles it, the catch shows
        // the photo failure toast and the flow ends there.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", true);

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // With return-data set, the cropped 300 by 300 bitmap comes back inside the result extras
        // under "data", which setPicToView reads.
        intent.putExtra("return-data", true);

        // 图片的输出格式就是jpg
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // 不做人脸识别
        intent.putExtra("circleCrop", false); // 是否剪裁为圆形
        try {
            startActivityForResult(intent, REQUESTCODE_CUTTING);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_updatephoto_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * save the picture data
     *
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        // Missing extras end the method silently; a missing "data" bitmap shows the failure toast
        // instead.
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            try {
                Bitmap photo = bundle.getParcelable("data");
                if (photo == null) {
                    Toast.makeText(this, R.string.toast_updatephoto_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 上传头像图片
                FileOutputStream stream = null;
                // 为程序创建图片的文件夹
                String path = getCacheDir().getPath();
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();// 创建文件夹
                }
                // A random UUID file name in the cache directory gives each cropped image its own
                // file.
                String uuid = UUID.randomUUID().toString();
                String photoPath = path + File.separator + uuid + ".jpg";
                File photoFile = new File(photoPath);
                stream = new FileOutputStream(photoFile);
                try {
                    // JPEG at quality 80. The finally closes the stream even if compress or flush
                    // throws, and an IOException from any step reaches the outer catch and its
                    // failure toast.
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);  //压缩图片
                    stream.flush();
                } finally {
                    stream.close();
                }
                // The cached JPEG is uploaded through AliyunOSSUtil on the calling thread, and the
                // returned URL is saved as the profile avatar before the preview image is
                // replaced.
                String urlString = AliyunOSSUtil.uploadImage(getApplicationContext(), photoPath);
                updateUserAvatar(urlString);

                BitmapDrawable drawable = new BitmapDrawable(this.getResources(), photo);
                headAvatar.setImageDrawable(drawable);
                // The same bitmap is also encoded as PNG and sent through the demo helper's avatar
                // upload, which runs on its own thread and reports only with a toast; neither
                // upload waits on the other.
                uploadUserAvatar(Bitmap2Bytes(photo));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.toast_updatephoto_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a progress dialog, uploads on a new thread, then dismisses the dialog on the UI
     * thread. A null URL from the upload counts as failure.
     */
    private void uploadUserAvatar(final byte[] data) {
        dialog = ProgressDialog.show(this, getString(R.string.dl_update_photo), getString(R.string.dl_waiting));
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String avatarUrl = DemoHelper.getInstance().getUserProfileManager().uploadUserAvatar(data);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (avatarUrl != null) {
                            Toast.makeText(TalkbangApplyTeacherActivity.this, getString(R.string.toast_updatephoto_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TalkbangApplyTeacherActivity.this, getString(R.string.toast_updatephoto_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
        dialog.show();
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect; the whole encoded image is
     * returned as one in-memory array.
     */
    public byte[] Bitmap2Bytes(Bitmap bm){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    void submitApplication() {
        // On failure the hint is shown and no confirmation dialog appears; nothing here hides the
        // hint again after a later successful check.
        boolean providedAll = checkUserProfile();
        if(!providedAll) {
            tvHintProvideAll.setVisibility(View.VISIBLE);
            return;
        }

        // confirm submitting the application
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.apply_submit));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.dl_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Submission starts only after OK in the confirmation dialog; its outcome arrives
                // through onApplicationSubmitSucceeded or onApplicationSubmitFailed.
                doSubmitApplication();
                alertDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    void doSubmitApplication() {
        // Submits the logged-in user's cached profile, not the profile named by the intent's
        // username.
        String username = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        TalkbangUserInfoManager.getInstance().applyToBeTeacher(userProfile);
    }

    /**
     * Returns true only when every check passes. For example, a user of any type other than 0 and
     * 2 passes with non-empty avatar, nickname, nationality, text introduction and audio
     * introduction. The same user with an audio introduction of "" fails at the last check.
     */
    private boolean checkUserProfile() {
        boolean isProfileCorrect = false;
        String username = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        // user types 0 and 2 may not apply
        if(userProfile.getUser_type() == 0) {
            return isProfileCorrect;
        } else if(userProfile.getUser_type() == 2) {
            return isProfileCorrect;
        }
        if(TalkbangStringUtil.isStringEmpty(userProfile.getAvatar())
                || TalkbangStringUtil.isStringEmpty(userProfile.getNick_name())
                || TalkbangStringUtil.isStringEmpty(userProfile.getNationality())
        ) {
            return isProfileCorrect;
        }
        // The two introduction fields are tested directly for null or zero length instead of
        // through TalkbangStringUtil.
        if( userProfile.getTxt_introduction() == null
                || userProfile.getTxt_introduction().length() == 0) {
            return isProfileCorrect;
        }
        if( userProfile.getAudio_introduction() == null
                || userProfile.getAudio_introduction().length() == 0) {
            return isProfileCorrect;
        }
        isProfileCorrect = true;
        return isProfileCorrect;
    }

    @Override
    public void onApplicationSubmitSucceeded() {
        // Persists the logged-in user's cached profile through saveOrUpdateProfile, shows a toast
        // and closes the screen.
        String username = EMClient.getInstance().getCurrentUser();
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        TalkbangProfileManager.getInstance().saveOrUpdateProfile(userProfile);
        // notify user!
        Toast.makeText(TalkbangApplyTeacherActivity.this, "Application submitted!", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onApplicationSubmitFailed(String reason) {
        // A null reason only produces a generic toast and leaves the hint as it was. A non-null
        // reason is shown in the hint in red and also as the toast.
        if(reason == null)
            reason = "Application failed, please fill in all information and try again!";
        else {
            tvHintProvideAll.setVisibility(View.VISIBLE);
            tvHintProvideAll.setTextColor(Color.RED);
            tvHintProvideAll.setText(reason);
        }
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveUserInfoSucceeded() {
        // Persists the cached profile that the edit methods changed, looked up by the intent's
        // username, then confirms with a toast.
        String username = getIntent().getStringExtra("username");
        TalkbangUserProfile userProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        TalkbangProfileManager.getInstance().saveOrUpdateProfile(userProfile);
        // notify user!
        Toast.makeText(TalkbangApplyTeacherActivity.this, "save user info succeed!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveUserInfoFailed() {
        // The in-memory profile object keeps the value set by the edit method; only this toast
        // reports that the save failed.
        Toast.makeText(TalkbangApplyTeacherActivity.this, "save user info failed, please try again!", Toast.LENGTH_SHORT).show();
    }
}
