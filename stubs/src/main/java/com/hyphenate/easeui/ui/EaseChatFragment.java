/*
 * Stand-in for EaseUI's chat fragment (not served): the conversation with the user of the "userId"
 * argument, a message list, a text box and a Send button. A sent message goes through the helper's
 * onSetMessageAttributes and then to the chat manager; a received one is added to the conversation.
 */
package com.hyphenate.easeui.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.List;

public class EaseChatFragment extends Fragment {
    public interface EaseChatFragmentHelper {
        void onSetMessageAttributes(EMMessage message);
    }

    protected String toChatUsername;
    protected EMConversation conversation;
    protected EditText inputView;
    protected Button sendButton;
    private ArrayAdapter<String> messageAdapter;
    private EaseChatFragmentHelper chatFragmentHelper;

    public void setChatFragmentHelper(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toChatUsername = getArguments().getString("userId");
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list, text box and button are built in code here, in place of EaseUI's own layout
        // with its message list and input menu.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(getActivity());
        messageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(messageAdapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        inputView = new EditText(getActivity());
        root.addView(inputView);
        sendButton = new Button(getActivity());
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = inputView.getText().toString();
                if (content.isEmpty())
                    return;
                inputView.setText("");
                sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername));
            }
        });
        root.addView(sendButton);
        refresh();
        return root;
    }

    protected void sendMessage(EMMessage message) {
        if (chatFragmentHelper != null)
            chatFragmentHelper.onSetMessageAttributes(message);
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    public void onMessageReceived(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            // Only messages from the chat partner are kept, and this stub adds them to the
            // conversation itself, whereas in the SDK the chat client stores incoming messages
            // before listeners hear of them.
            if (toChatUsername.equals(message.getFrom()))
                conversation.appendMessage(message);
        }
        refresh();
    }

    private void refresh() {
        if (messageAdapter == null)
            return;
        messageAdapter.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            String text = message.getBody() instanceof EMTextMessageBody
                    ? ((EMTextMessageBody) message.getBody()).getMessage() : message.getType().name();
            messageAdapter.add(message.getFrom() + ": " + text);
        }
    }
}
