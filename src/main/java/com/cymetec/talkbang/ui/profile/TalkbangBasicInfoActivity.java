/*
 * Lets the current user edit their nickname, nationality, residency and avatar, starting from the
 * profile stored for the chat client's current user. An avatar change runs as a chain of activity
 * results. The pick intent returns an image URI, which is sent to a square crop intent, and the
 * returned bitmap is written to the cache directory, uploaded and recorded on the profile. Saving
 * checks the three text fields, copies the filled ones onto the profile and asks the user info
 * manager to save it. That manager answers through the save listener, which this activity holds
 * only between onResume and onPause, and only a successful save also stores the profile locally.
 */
package com.cymetec.talkbang.ui.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.AliyunOSSUtil;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.ui.BaseActivity;
import com.cymetec.talkbang.utils.TalkbangStringUtil;
import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TalkbangBasicInfoActivity extends BaseActivity implements View.OnClickListener, TalkbangUserInfoManager.UserInfoSaveListener{

	private TextView btSave;
	private RelativeLayout rlAvatar;
    private LinearLayout llNickname;
    private LinearLayout llNationality;
    private LinearLayout llResidency;
    private ImageView headAvatar;
	private EditText etNickname;
	private EditText etNationality;
	private EditText etResidency;
	
	/**
	 * Request codes that tell onActivityResult which step of the avatar chain returned: 1 for the
	 * picked image, 2 for the crop result.
	 */
	private static final int REQUESTCODE_PICK = 1;
	private static final int REQUESTCODE_CUTTING = 2;
	protected static final String TAG = "BasicInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talkbang_activity_user_basic_info);
		initView();
		initListener();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Registered after super.onResume and removed in onPause, so a save reply that arrives
		// while the screen is paused is not delivered here.
		TalkbangUserInfoManager.getInstance().addUserInfoSaveListener(this);
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		TalkbangUserInfoManager.getInstance().removeUserInfoSaveListener(this);
		
	}
	
		
	private void initView() {
		btSave = (TextView)this.findViewById(R.id.btn_save_introduction);
		headAvatar = (ImageView)this.findViewById(R.id.profile_avatar);
		rlAvatar = (RelativeLayout)this.findViewById(R.id.rl_profile_avatar);
    	etNickname = (EditText)this.findViewById(R.id.et_input_nickname);
    	llNickname = (LinearLayout)this.findViewById(R.id.rl_nickname);
    	etNationality = (EditText)this.findViewById(R.id.et_input_nationality);
    	llNationality = (LinearLayout)this.findViewById(R.id.rl_nationality);
    	etResidency = (EditText)this.findViewById(R.id.et_input_residency);
    	llResidency = (LinearLayout)this.findViewById(R.id.rl_residency);
    	//load basic information of the current user
    	String hxid = EMClient.getInstance().getCurrentUser();
		// Requires that a stored profile exists for the current user, since its getters are called
		// directly below.
		TalkbangUserProfile user_profile = TalkbangProfileManager.getInstance().getUserProfile(hxid);
    	// A non-empty avatar value loads the user's avatar through EaseUserUtils; an empty one
    	// shows the bundled default image.
    	if(!TalkbangStringUtil.isStringEmpty(user_profile.getAvatar())) {
            EaseUserUtils.setUserAvatar(this, hxid, headAvatar);
    	} else {
    		//use the default avatar; 
    		Glide.with(this).load(R.drawable.em_default_avatar).into(headAvatar);
    	}
    	// Empty profile fields leave the text boxes as the layout defines them.
    	if(!TalkbangStringUtil.isStringEmpty(user_profile.getNick_name())) {
        	etNickname.setText(user_profile.getNick_name());
    	}
    	if(!TalkbangStringUtil.isStringEmpty(user_profile.getNationality())) {
        	etNationality.setText(user_profile.getNationality());
    	}
    	if(!TalkbangStringUtil.isStringEmpty(user_profile.getResidency())) {
        	etResidency.setText(user_profile.getResidency());
    	}
	}
	
	private void initListener() {
		// The three row layouts also get this listener, but onClick has no case for them, so
		// tapping a row does nothing.
		rlAvatar.setOnClickListener(this);
		headAvatar.setOnClickListener(this);
		btSave.setOnClickListener(this);
		llNickname.setOnClickListener(this);
		llNationality.setOnClickListener(this);
		llResidency.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_save_introduction:
			saveProfile();
			break;
		case R.id.rl_profile_avatar:
		case R.id.profile_avatar:
			uploadHeadPhoto();
			break;
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each step depends only on whether data came back, not on resultCode.
		switch (requestCode) {
		case REQUESTCODE_PICK:// 直接从相册获取
			if (data != null && data.getData() != null) {
				Log.i(TAG, data.getData().getPath());
				startPhotoZoom(data.getData());
			} else {
				// This return skips super.onActivityResult when the pick produced no image.
				return;
			}

			break;
		case REQUESTCODE_CUTTING:// 取得裁剪后的图片
			if (data != null) {
				setPicToView(data);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 300 by 300 crop returned inline; return-data true is
		// what puts the bitmap under the data extra that setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", true);
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("circleCrop", false);
		try {
			this.startActivityForResult(intent, REQUESTCODE_CUTTING);
		} catch (ActivityNotFoundException e) {
			// If no installed activity handles the crop action, the chain ends here with a failure
			// toast.
			Toast.makeText(this, R.string.toast_updatephoto_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private void uploadHeadPhoto() {
		// The chosen image comes back to onActivityResult under REQUESTCODE_PICK.
		Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
		pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(pickIntent, REQUESTCODE_PICK);
	}

	/**
	 * 保存裁剪之后的图片数据 同时，把图片上传至OSS；
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			try {
				// The cropped bitmap arrives inline in the extras, not as a file.
				Bitmap photo = extras.getParcelable("data");
			
				String local_path = this.getCacheDir().getPath();
				File dir = new File(local_path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// A fresh random name for each crop keeps every crop in its own cache file, so
				// earlier crops are not overwritten.
				UUID uuid = UUID.randomUUID();
				String local_file = local_path + File.separator + uuid + ".jpg";
				File file = new File(local_file);
				FileOutputStream stream = new FileOutputStream(file);
				try {
					// Writes JPEG at quality 80; the finally block closes the stream even if
					// compress or flush throws.
					photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					stream.flush();
				} finally {
					stream.close();
				}
				// The upload returns the object key that becomes the profile's avatar value; the
				// key reaches the back end only when saveProfile later sends this user's profile.
				String avatar_objectkey = AliyunOSSUtil.uploadImage(this.getApplicationContext(), local_file);
				String hxid = EMClient.getInstance().getCurrentUser();
				//update local information;
				TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(hxid);
				profile.setAvatar(avatar_objectkey);
				// The preview uses the bitmap already in memory rather than loading the uploaded
				// image.
				BitmapDrawable drawable = new BitmapDrawable(getResources(), photo);
				headAvatar.setImageDrawable(drawable);
				
			} catch (IOException e) {
				// Any failure in writing, uploading or updating shows the same failure toast.
				e.printStackTrace();
				Toast.makeText(this, R.string.toast_updatephoto_fail, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.toast_updatephoto_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Checks all three fields without stopping at the first empty one, so every empty field gets a
	 * red hint in one pass. Non-empty values are copied onto the stored profile even when another
	 * field fails: a typed nickname with an empty nationality sets the nickname, reddens the
	 * nationality hint and returns false.
	 */
	private boolean checkBasicInfo() {
		//check nick name; 
		boolean isValid = true;
		String hxid = EMClient.getInstance().getCurrentUser();
		TalkbangUserProfile user_profile = TalkbangProfileManager.getInstance().getUserProfile(hxid);
		String nickname = etNickname.getText().toString();
		if(TalkbangStringUtil.isStringEmpty(nickname)) {
			etNickname.setHint(R.string.nickname);
			etNickname.setHintTextColor(Color.RED);
			isValid = false;
		} else {
			user_profile.setNick_name(nickname);
		}
		
		String nationality = etNationality.getText().toString();
		if(TalkbangStringUtil.isStringEmpty(nationality)){
			etNationality.setHint(R.string.nationality);
			etNationality.setHintTextColor(Color.RED);
			isValid = false;
		} else {
			user_profile.setNationality(nationality);
		}
		
	    String residency = etResidency.getText().toString();
		if(TalkbangStringUtil.isStringEmpty(residency)) {
			etResidency.setHint(R.string.residency);
			etResidency.setHintTextColor(Color.RED);
			isValid = false;
		} else {
			user_profile.setResidency(residency);
		}

		return isValid;
	}
	
	private void saveProfile() {
		
		// Invalid input stops here with no request sent, and the values already copied by
		// checkBasicInfo stay on the profile.
		if(!checkBasicInfo()) {
			return;
		}
		String hxid = EMClient.getInstance().getCurrentUser();
		// The profile is fetched again by the same user id and sent as it stands; the reply comes
		// back through onSaveUserInfoSucceeded or onSaveUserInfoFailed.
		TalkbangUserProfile user_profile = TalkbangProfileManager.getInstance().getUserProfile(hxid);
		//save the user information to back-end.
		TalkbangUserInfoManager.getInstance().saveUserProfile(user_profile);
		
	}

	@Override
	public void onSaveUserInfoSucceeded() {
    	String hxid = EMClient.getInstance().getCurrentUser();
    	// The profile is stored locally only after the back end has accepted it.
    	TalkbangUserProfile user_profile = TalkbangProfileManager.getInstance().getUserProfile(hxid);
		//save or update the stored profile;
		TalkbangProfileManager.getInstance().saveOrUpdateProfile(user_profile);
		back(null);
	}

	@Override
	public void onSaveUserInfoFailed() {
		// On failure the screen stays open with the edits still in the fields, so Save can be
		// tapped again.
		Toast.makeText(this,"save user info failed!", Toast.LENGTH_SHORT).show();
	}
}
