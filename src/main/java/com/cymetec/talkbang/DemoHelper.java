/*
 * Gives EaseUI a user profile provider and keeps the contacts saved in this process. When EaseUI
 * asks for a user, a saved contact is answered first; otherwise an EaseUser is built from the
 * profile TalkbangProfileManager holds. init must run before any getter is used, because the
 * notifier and the profile manager are null until then. DemoApplication.onCreate makes that call.
 */
package com.cymetec.talkbang;

import android.content.Context;

import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.cymetec.talkbang.parse.UserProfileManager;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.Hashtable;
import java.util.Map;

public class DemoHelper {
    private static DemoHelper instance = null;

    private EaseNotifier notifier;
    private UserProfileManager userProfileManager;
    /**
     * Hashtable makes each single put, get and remove synchronized. Keys are chat user names, and
     * a null key or value throws.
     */
    private final Hashtable<String, EaseUser> contactList = new Hashtable<>();

    public synchronized static DemoHelper getInstance() {
        if (instance == null) {
            instance = new DemoHelper();
        }
        return instance;
    }

    public void init(Context context) {
        notifier = new EaseNotifier(context);
        userProfileManager = new UserProfileManager(context);
        // EaseUI calls this provider for each user name it needs to show, so every lookup goes
        // through getUserInfo.
        EaseUI.getInstance().setUserProfileProvider(new EaseUI.EaseUserProfileProvider() {
            @Override
            public EaseUser getUser(String username) {
                return getUserInfo(username);
            }
        });
    }

    /**
     * A contact's saved info, else the nick name and avatar of a profile that is held, else null.
     */
    private EaseUser getUserInfo(String username) {
        EaseUser user = contactList.get(username);
        if (user != null) {
            return user;
        }
        // Checked only when the name is not a saved contact, so a saved contact always wins over a
        // held profile.
        TalkbangUserProfile profile = TalkbangProfileManager.getInstance().getUserProfile(username);
        if (profile == null) {
            return null;
        }
        // A fresh EaseUser is built on each call and is not stored, so later changes to the held
        // profile show up on the next lookup.
        user = new EaseUser(username);
        user.setNickname(profile.getNick_name());
        user.setAvatar(profile.getAvatar());
        return user;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /**
     * Keyed by user name, so saving the same name again replaces the earlier entry.
     */
    public void saveContact(EaseUser user) {
        contactList.put(user.getUsername(), user);
    }

    /**
     * Answers the live table, not a copy, so a removal through it changes what getUserInfo finds;
     * the tests rely on this.
     */
    public Map<String, EaseUser> getContactList() {
        return contactList;
    }
}
