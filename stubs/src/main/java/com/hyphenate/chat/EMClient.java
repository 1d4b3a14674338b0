/*
 * Stand-in for the chat SDK's client: the served SDK is native code for Android devices only and its
 * chat and sign-in service can't be had. It keeps the signed-in user, the contact invitations sent and
 * the conversations of this process in memory.
 */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMClient {
    private static final EMClient instance = new EMClient();

    private String currentUser;
    private final EMContactManager contactManager = new EMContactManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatManager chatManager = new EMChatManager();

    public static EMClient getInstance() {
        return instance;
    }

    /** Signs in locally as the given chat user; null signs out. */
    public synchronized void login(String username) {
        currentUser = username;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public class EMContactManager {
        private final Map<String, String> invitations = new HashMap<>();

        public synchronized void addContact(String username, String reason) throws HyphenateException {
            if (getCurrentUser() == null)
                throw new HyphenateException("not signed in");
            invitations.put(username, reason);
        }

        /** The reason sent with the invitation to the user, or null when none was sent. */
        public synchronized String getInvitation(String username) {
            return invitations.get(username);
        }
    }

    public class EMGroupManager {
        public List<String> getJoinedGroupsFromServer() throws HyphenateException {
            if (getCurrentUser() == null)
                throw new HyphenateException("not signed in");
            return new ArrayList<>();
        }
    }

    public class EMChatManager {
        private final Map<String, EMConversation> conversations = new HashMap<>();

        public synchronized EMConversation getConversation(String username) {
            EMConversation conversation = conversations.get(username);
            if (conversation == null) {
                conversation = new EMConversation(username);
                conversations.put(username, conversation);
            }
            return conversation;
        }

        public void sendMessage(EMMessage message) {
            getConversation(message.getTo()).appendMessage(message);
        }
    }
}
