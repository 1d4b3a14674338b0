/*
 * Stand-in for the EaseUI kit (not served): its settings (speaker on by default) and the provider
 * through which it looks up a user's nick name and avatar.
 */
package com.hyphenate.easeui;

import com.hyphenate.easeui.domain.EaseUser;

public class EaseUI {
    private static final EaseUI instance = new EaseUI();

    private final EaseSettingsProvider settingsProvider = new EaseSettingsProvider();
    private EaseUserProfileProvider userProvider;

    public static EaseUI getInstance() {
        return instance;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public void setUserProfileProvider(EaseUserProfileProvider userProvider) {
        this.userProvider = userProvider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public static class EaseSettingsProvider {
        public boolean isSpeakerOpened() {
            return true;
        }
    }

    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }
}
