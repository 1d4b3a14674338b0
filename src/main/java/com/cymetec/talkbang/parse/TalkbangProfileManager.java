/*
 * Keeps one profile per chat user name for the life of the process, shared through a lazily
 * created singleton. Every read and write is synchronized on the manager.
 */
package com.cymetec.talkbang.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the profiles loaded in this process, by chat user name.
 */
public class TalkbangProfileManager {
    private static TalkbangProfileManager instance = null;
    /**
     * Saving a profile for a name that is already held replaces the earlier one. Readers get the
     * same instance that was saved, not a copy.
     */
    private final Map<String, TalkbangUserProfile> profiles = new HashMap<>();

    public synchronized static TalkbangProfileManager getInstance() {
        if (instance == null) {
            instance = new TalkbangProfileManager();
        }
        return instance;
    }

    public synchronized TalkbangUserProfile getUserProfile(String easemobUsername) {
        return profiles.get(easemobUsername);
    }

    public synchronized void saveOrUpdateProfile(TalkbangUserProfile profile) {
        profiles.put(profile.getEasemob_username(), profile);
    }
}
