/*
 * Builds requests to the app server for tokens tied to chat messages. getMessageInfoFromBody
 * reduces a message to a type code, a size measure and a fixed digest label.
 * getMessageTokenFromServer posts that for one message. validateMessageTokens posts it for a
 * batch, together with the mid, msg_token and from_id each message carries in its ext attributes.
 * Responses go directly to the Volley listeners the caller passes in, not through the
 * MsgTokenListener list.
 */
package com.cymetec.talkbang.network;

import com.android.volley.Response;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TalkbangMessageTokenManager {
    protected static final String TAG = "MessageTokenManager";
    private static TalkbangMessageTokenManager instance = null;
    private static final String SERVICE_GET_TOKEN = "get_token";
    private static final String SERVICE_VALIDATE_TOKEN = "validate_token";
    private static final String SERVICE_VALIDATE_TOKENS = "validate_tokens";
    /**
     * Created together with the instance in getInstance, so it is null before the first call.
     */
    private static List<MsgTokenListener> listenerList;

    public interface MsgTokenListener {
        void onGetMsgTokenFailed();
        void onValidateMsgTokenFailed();
        void onGetMsgTokenSucceeded();
        void onValidateMsgTokenSucceeded();
    }

    public static TalkbangMessageTokenManager getInstance() {
        if (null == instance) {
            instance = new TalkbangMessageTokenManager();
            listenerList = new ArrayList<>();
        }

        return instance;
    }

    /**
     * A listener already registered is not added a second time.
     */
    public void addUserInfoListener(MsgTokenListener listener) {
        if (listenerList.contains(listener))
            return;

        listenerList.add(listener);
    }

    public void removeUserInfoListener(MsgTokenListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Calls onGetMsgTokenFailed on every registered listener, in registration order.
     */
    private void notifyGetFailed() {
        for (MsgTokenListener listener: listenerList) {
            listener.onGetMsgTokenFailed();
        }
    }

    /**
     * Type codes are 1 text, 2 image, 3 video, 4 location, 5 voice, 6 file, and 7 for anything
     * else. measure stays 0 for location, file and other types. For example, a video with duration
     * 12 gives type 3 and measure 24, and the text "hello" gives type 1 and measure 5.
     */
    private Map<String, Object> getMessageInfoFromBody(EMMessage message) {
        int type;
        int measure = 0;
        String digest;

        EMMessage.Type body_type = message.getType();
        switch (body_type) {
            case TXT:
                EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                type = 1;
                measure = txtBody.getMessage().length();
                digest = "txt digest";
                break;
            case IMAGE:
                type = 2;
                // Every image counts as measure 20, whatever its actual size.
                measure = 20;
                digest = "image digest";
                break;
            case VIDEO:
                EMVideoMessageBody videoBody = (EMVideoMessageBody)message.getBody();
                type = 3;
                measure =  videoBody.getDuration() * 2;
                digest = "video digest";
                break;
            case LOCATION:
                type = 4;
                digest = "location digest";
                break;
            case VOICE:
                EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) message.getBody();
                type = 5;
                measure = voiceBody.getLength();
                digest = "voice digest";
                break;
            case FILE:
                type = 6;
                digest = "file digest";
                break;
            default:
                type = 7;
                digest = "cmd digest";
                break;
        }

        Map<String, Object> msg = new HashMap<>();
        msg.put("type", type);
        msg.put("measure", measure);
        msg.put("digest", digest);

        return msg;
    }

    /**
     * Posts the single message's type, measure and digest to get_token. The caller's listener
     * receives and parses the response.
     */
    public void getMessageTokenFromServer(EMMessage message, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Map<String, Object> msg = getMessageInfoFromBody(message);
        JSONObject jsonobj = new JSONObject(msg);
        TalkbangNetworkManager.getInstance().doPostData(SERVICE_GET_TOKEN, jsonobj, listener, errorListener);
    }



    /**
     * Sends one token_array entry per message, combining its ext values with its type, measure and
     * digest. An empty list still posts, with an empty token_array.
     */
    public void validateMessageTokens(List<EMMessage> messageList, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Map<String, Object> msg = new HashMap<>();
        List<Map<String, Object>> tokenArray = new ArrayList<>();
        for (EMMessage message: messageList) {
            Map<String, Object> tokenInfo = new HashMap<>();
            tokenInfo.put("mid", message.ext().get("mid"));
            tokenInfo.put("token", message.ext().get("msg_token"));
            tokenInfo.put("from_id", message.ext().get("from_id"));

            Map<String, Object> messageInfo = getMessageInfoFromBody(message);
            tokenInfo.put("type", messageInfo.get("type"));
            tokenInfo.put("measure", messageInfo.get("measure"));
            tokenInfo.put("digest", messageInfo.get("digest"));

            tokenArray.add(tokenInfo);
        }

        msg.put("token_array", tokenArray);

        JSONObject jsonobj = new JSONObject(msg);
        TalkbangNetworkManager.getInstance().doPostData(SERVICE_VALIDATE_TOKENS, jsonobj, listener, errorListener);
    }
}
