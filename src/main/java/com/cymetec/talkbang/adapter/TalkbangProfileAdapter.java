/*
 * Builds one list row per profile, showing the name, signature and avatar. Each row prefers the
 * profile TalkbangProfileManager holds over the list's own item. When nothing is held, it asks
 * TalkbangUserInfoManager to fetch the profile. requestedUsers makes that fetch happen at most
 * once per user name over the adapter's life, so rebinding a row does not repeat it.
 */
package com.cymetec.talkbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymetec.talkbang.R;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A row per profile. A profile that TalkbangProfileManager does not hold yet is asked from the
 * server once; the screen refreshes the list when it has been loaded.
 */
public class TalkbangProfileAdapter extends ArrayAdapter<TalkbangUserProfile> {
    /**
     * Set.add answers false for a name already present, which is what stops a second request. A
     * failed fetch is therefore never retried by this adapter.
     */
    private final Set<String> requestedUsers = new HashSet<>();

    public TalkbangProfileAdapter(Context context, int resource, List<TalkbangUserProfile> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every view below is set on each call and
        // nothing from a previous profile remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.talkbang_row_user_profile, parent, false);
        }
        TalkbangUserProfile profile = getItem(position);
        String username = profile.getEasemob_username();
        // The held profile comes from the server, so it replaces the list item in full; fields
        // missing from the held copy are not filled in from the item.
        TalkbangUserProfile heldProfile = TalkbangProfileManager.getInstance().getUserProfile(username);
        if (heldProfile != null) {
            profile = heldProfile;
        } else if (username != null && requestedUsers.add(username)) {
            TalkbangUserInfoManager.getInstance().getProfileFromServer(username);
        }

        ((TextView) convertView.findViewById(R.id.name)).setText(profile.getNick_name() != null ? profile.getNick_name() : username);
        ((TextView) convertView.findViewById(R.id.signature)).setText(profile.getSignature());
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        // The placeholder shows until Glide has loaded the image. A null avatar sets the default
        // image directly, so a recycled row never keeps another user's picture.
        if (profile.getAvatar() != null) {
            Glide.with(getContext()).load(profile.getAvatar()).apply(RequestOptions.placeholderOf(R.drawable.em_default_avatar)).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.em_default_avatar);
        }
        return convertView;
    }
}
