/* Stand-in for EaseUI's user helpers: a user's nick name and avatar from the user profile provider. */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

public class EaseUserUtils {
    private static EaseUser getUserInfo(String username) {
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        return provider != null ? provider.getUser(username) : null;
    }

    public static void setUserNick(String username, TextView textView) {
        EaseUser user = getUserInfo(username);
        textView.setText(user != null ? user.getNickname() : username);
    }

    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        EaseUser user = getUserInfo(username);
        // With no user or no avatar, the image stays unchanged here, whereas EaseUI loads its
        // default avatar.
        if (user != null && user.getAvatar() != null && !user.getAvatar().isEmpty())
            Glide.with(context).load(user.getAvatar()).into(imageView);
    }
}
