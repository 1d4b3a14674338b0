/*
 * Sends chat messages only after the server issues a message token, and tracks the charging of
 * messages through a charge_status attribute. An outgoing message asks TalkbangMessageTokenManager
 * for a token. When the reply's errno is 0, the token fields and the sender's uid are stored on
 * the message and the parent sends it. After a send between users of different user types, every
 * conversation message whose charge_status lies from -1 to -4 is submitted for validation, and its
 * counter is lowered by one. Received messages start at -1, and so do messages passing through
 * onSetMessageAttributes.
 */
package com.cymetec.talkbang.ui;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymetec.talkbang.network.TalkbangMessageTokenManager;
import com.cymetec.talkbang.parse.TalkbangProfileManager;
import com.cymetec.talkbang.parse.TalkbangUserProfile;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在发送消息／收取消息的时候使用TalkbangMessageTokenManager管理Token的充值和使用
 */

public class TalkbangChatFragment extends ChatFragment {

    protected static final String TAG = "TalkbangChatFragment";

    /**
     * The parent's send waits until the token request answers. A null response, a nonzero errno, a
     * missing JSON field or a network error is only logged, so in those cases the message is never
     * handed to the parent.
     */
    @Override
    protected void sendMessage(final EMMessage message) {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (null == response) {
                    Log.i(TAG, "get user profile failed");
                    return;
                }
                try {
                    int errno = response.getInt("errno");
                    if (errno != 0) {
                        Log.i(TAG, "get user profile failed with errno: " + errno);
                        return;
                    }
                    JSONObject result = response.getJSONObject("result");
                    int mid = result.getInt("mid");
                    int measure = result.getInt("measure");
                    long time_send = result.getLong("time_send");
                    String msg_token = result.getString("msg_token");

                    // The sender profile comes from the local cache, keyed by the message's from
                    // id. Its uid goes out as from_id alongside the token fields.
                    TalkbangUserProfile fromUserProfile = TalkbangProfileManager.getInstance().getUserProfile(message.getFrom());

                    message.setAttribute("mid", mid);
                    message.setAttribute("measure", measure);
                    message.setAttribute("time_send", time_send);
                    message.setAttribute("msg_token", msg_token);
                    message.setAttribute("from_id", fromUserProfile.getUid());

                    doSendMessage(message);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != error) {
                    Log.i(TAG, "send message failed");
                    Log.e(TAG, error.toString());
                }
            }
        };

        TalkbangMessageTokenManager.getInstance().getMessageTokenFromServer(message, successListener, errorListener);

    }

    /**
     * Runs only from the token success callback, after the attributes are set. The parent
     * therefore sends a message that already carries mid, measure, time_send and msg_token.
     */
    private void doSendMessage(EMMessage message) {
        super.sendMessage(message);


        TalkbangUserProfile fromUserProfile = TalkbangProfileManager.getInstance().getUserProfile(message.getFrom());
        TalkbangUserProfile toUserProfile = TalkbangProfileManager.getInstance().getUserProfile(message.getTo());
        if (null == fromUserProfile || null == toUserProfile) {
            return;
        }

        // Validation runs only when the two users have different user types. If either profile is
        // missing from the cache, nothing is validated.
        if (fromUserProfile.getUser_type() != toUserProfile.getUser_type()) {
            validateMessageTokens();
        }
    }

    /**
     * Applies one server verdict to the whole batch. errno 0 sets validated to true and leaves
     * charge_status unchanged. errno 20, 11, 31, 12 or 13 stores the errno itself as
     * charge_status; being positive, it takes the message out of the -1 to -4 retry range. Any
     * other errno changes nothing, so those messages are picked up again by later passes until
     * their counter runs out.
     */
    private void doValidateMessageTokens(final List<EMMessage> messages) {
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int errno = response.getInt("errno");
                    if (errno == 0) {
                        Log.i(TAG, "validate succeed!");
                        for (EMMessage message : messages) {
                            message.setAttribute("validated", true);
                        }
                    } else if (errno == 20){
                        Log.i(TAG, "charge succeed!");
                        for (EMMessage message : messages) {
                            message.setAttribute("charge_status", errno);
                        }
                    } else if (errno == 11){
                        Log.i(TAG, "account has no money!");
                        for (EMMessage message : messages) {
                            message.setAttribute("charge_status", errno);
                        }
                    } else if (errno == 31){
                        Log.i(TAG, "teacher account has not been activated!");
                        for (EMMessage message : messages) {
                            message.setAttribute("charge_status", errno);
                        }
                    } else if (errno == 12 || errno == 13) {
                        Log.i(TAG, "charged failed!");
                        for (EMMessage message : messages) {
                            message.setAttribute("charge_status", errno);
                        }
                    } else {
                        Log.i(TAG, "validate failed!");
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        // A network error only logs. The messages keep the counters that were already lowered, so
        // the failed request still uses up one attempt.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != error) {
                    Log.i(TAG, "get user profile failed");
                    Log.e(TAG, error.toString());
                }
            }
        };

        TalkbangMessageTokenManager.getInstance().validateMessageTokens(messages, successListener, errorListener);
    }

    /**
     * Collects the conversation's pending messages. A message whose charge_status cannot be read
     * as an int attribute is logged and skipped.
     */
    private void validateMessageTokens() {

        List<EMMessage> messages = conversation.getAllMessages();
        List<EMMessage> messagesToValidate = new ArrayList<EMMessage>();

        for (int i = 0; i < messages.size(); i++) {
            EMMessage message = messages.get(i);
            try {
                int chargeStatus = message.getIntAttribute("charge_status");

                // Negative values count attempts. A message starting at -1 is picked at -1, -2, -3
                // and -4 and then rests at -5, so it is submitted at most four times unless a
                // reply sets a positive status.
                if (chargeStatus < 0 && chargeStatus > -5) {   // 未确认的消息（发出和收到），未超过最大尝试次数
                    messagesToValidate.add(message);

                    // The counter is lowered before the request goes out, so the attempt counts
                    // even if the request fails.
                    message.setAttribute("charge_status", chargeStatus - 1);
                }
            } catch (Exception e) {
                Log.e(TAG, "validateMessageTokens: ", e);
            }
        }
        if (messagesToValidate.size() > 0) {
            doValidateMessageTokens(messagesToValidate);
        }
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {

        // Every incoming message is marked -1 before the parent handles it, which makes it
        // eligible for the next validation pass.
        for (EMMessage message : messages) {
            message.setAttribute("charge_status", -1);
        }
        processMessageReceived(messages);
    }

    private void processMessageReceived(List<EMMessage> messages) {
        super.onMessageReceived(messages);
    }

    @Override
    public void onSetMessageAttributes(EMMessage message) {
        super.onSetMessageAttributes(message);
        // Set after the parent's attributes, so messages prepared through this hook start as
        // pending with charge_status -1.
        message.setAttribute("charge_status", -1);
    }


}
