/*
 * Checks text chat with bob while signed in as alice, where each message carries a token that the
 * server issues. Setup caches bob's profile, opens ChatActivity for him and reaches its fragment.
 * The helpers type into the fragment's own EditText and press its Button. They then wait on the
 * main looper until the new message appears in the conversation and its ext map has validated set
 * to true.
 */
package com.cymetec.talkbang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.cymetec.talkbang.network.TalkbangMessageTokenManager;
import com.cymetec.talkbang.network.TalkbangUserInfoManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.standin.StandInServer;
import com.cymetec.talkbang.ui.ChatActivity;
import com.cymetec.talkbang.ui.TalkbangChatFragment;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** J7: chat through ChatActivity and TalkbangChatFragment, each message with a token from the back end. */
public class ChatTest extends StandInTest {
    private ActivityController<ChatActivity> controller;
    private TalkbangChatFragment fragment;
    private EMConversation conversation;

    @Before
    public void openChatWithBob() throws Exception {
        signIn("alice");
        TalkbangUserInfoManager.getInstance().getProfileFromServer("bob");
        // The profile request is asynchronous, so the chat screen opens only after the profile
        // manager holds bob's profile.
        waitFor(() -> TalkbangProfileManager.getInstance().getUserProfile("bob") != null);
        conversation = EMClient.getInstance().chatManager().getConversation("bob");
        // Messages already in bob's conversation are set to -5. The second test shows this is
        // where a received message's charge_status ends, so older messages start at that final
        // value.
        for (EMMessage earlier : conversation.getAllMessages()) {
            earlier.setAttribute("charge_status", -5);
        }
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", "bob")).setup();
        // The fragment is looked up in the content container. The cast fails if ChatActivity
        // places a different fragment there.
        fragment = (TalkbangChatFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void closeChat() {
        controller.pause().stop().destroy();
    }

    /**
     * Searches only the direct children of the fragment's root view and returns the first one of
     * the given type. A nested or second EditText, Button or ListView is never found, and finding
     * none raises an AssertionError.
     */
    private <T extends View> T child(Class<T> type) {
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void type(String text) {
        child(EditText.class).setText(text);
        child(Button.class).performClick();
    }

    private EMMessage sendAndValidate(String text) throws Exception {
        int before = conversation.getAllMessages().size();
        type(text);
        waitFor(() -> conversation.getAllMessages().size() > before);
        // The old size is used as the new message's index, which holds only while sending appends
        // to the end of the conversation.
        EMMessage sent = conversation.getAllMessages().get(before);
        // Validation is marked after the message is added, so a second wait is needed. The caller
        // gets the message only once both steps have happened.
        waitFor(() -> Boolean.TRUE.equals(sent.ext().get("validated")));
        return sent;
    }

    /** A typed message is sent to bob with its token attributes, shown in the list, and validated. */
    @Test
    public void typedMessageIsSentWithItsTokenAndValidated() throws Exception {
        EMMessage sent = sendAndValidate("hello");

        assertEquals("bob", sent.getTo());
        assertEquals("hello", ((EMTextMessageBody) sent.getBody()).getMessage());
        assertTrue(sent.ext().get("mid") instanceof Integer);
        assertEquals(5, sent.ext().get("measure"));
        assertTrue(sent.ext().get("time_send") instanceof Long);
        // The token must be 32 lowercase hex characters. After validation, a message alice sent
        // has charge_status -2 and from_id 1.
        assertTrue(((String) sent.ext().get("msg_token")).matches("[0-9a-f]{32}"));
        assertEquals(1, sent.ext().get("from_id"));
        assertEquals(-2, sent.ext().get("charge_status"));
        ListView list = child(ListView.class);
        assertEquals("alice: hello", list.getAdapter().getItem(list.getAdapter().getCount() - 1));
    }

    /** A received message is marked -1 and validated with the next send, until -5; a failed token request sends nothing. */
    @Test
    public void receivedMessageIsValidatedUntilMinusFiveAndFailedTokenSendsNothing() throws Exception {
        EMMessage received = new EMMessage(EMMessage.Type.TXT, new EMTextMessageBody("hi"), "bob", "alice");
        JSONObject[] token = new JSONObject[1];
        // Requests a token for the incoming message the same way a send does and keeps only the
        // result object. The message then carries a mid and token the server issued.
        TalkbangMessageTokenManager.getInstance().getMessageTokenFromServer(received,
                (Response.Listener<JSONObject>) response -> token[0] = response.optJSONObject("result"), error -> { });
        waitFor(() -> token[0] != null);
        received.setAttribute("mid", token[0].getInt("mid"));
        received.setAttribute("msg_token", token[0].getString("msg_token"));
        received.setAttribute("from_id", 2);

        fragment.onMessageReceived(Collections.singletonList(received));
        assertEquals(-1, received.ext().get("charge_status"));
        assertTrue(conversation.getAllMessages().contains(received));

        // Sends also advance the pending received message. After the first send it is validated
        // and at -2, and after five sends in all it is at -5.
        sendAndValidate("first");
        assertEquals(Boolean.TRUE, received.ext().get("validated"));
        assertEquals(-2, received.ext().get("charge_status"));
        for (int i = 0; i < 4; i++) {
            sendAndValidate("more " + i);
        }
        assertEquals(-5, received.ext().get("charge_status"));

        // With the server stopped, the token request fails. The fragment logs the failure under
        // its tag, and the conversation size stays the same, so a failed token request adds no
        // message.
        StandInServer.stop();
        int before = conversation.getAllMessages().size();
        type("lost");
        waitFor(() -> ShadowLog.getLogsForTag("TalkbangChatFragment").stream().anyMatch(l -> "send message failed".equals(l.msg)));
        assertEquals(before, conversation.getAllMessages().size());
    }
}
