/* Stand-in for the chat SDK's message: type, body, sender, receiver and the extension attributes. */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    public enum Type {TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD}

    private final Type type;
    private final EMMessageBody body;
    private final String from;
    private final String to;
    private final Map<String, Object> ext = new HashMap<>();

    /**
     * This public constructor sets type, body, sender and receiver directly, unlike the real SDK,
     * where messages come only from its static create methods and also carry an id, a time and a
     * status.
     */
    public EMMessage(Type type, EMMessageBody body, String from, String to) {
        this.type = type;
        this.body = body;
        this.from = from;
        this.to = to;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(Type.TXT, new EMTextMessageBody(content), EMClient.getInstance().getCurrentUser(), username);
    }

    public Type getType() {
        return type;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public synchronized Map<String, Object> ext() {
        return ext;
    }

    public synchronized void setAttribute(String attribute, int value) {
        ext.put(attribute, value);
    }

    public synchronized void setAttribute(String attribute, long value) {
        ext.put(attribute, value);
    }

    public synchronized void setAttribute(String attribute, boolean value) {
        ext.put(attribute, value);
    }

    public synchronized void setAttribute(String attribute, String value) {
        ext.put(attribute, value);
    }

    public synchronized int getIntAttribute(String attribute) throws HyphenateException {
        Object value = ext.get(attribute);
        if (!(value instanceof Integer))
            throw new HyphenateException("attribute " + attribute + " not found");
        return (Integer) value;
    }
}
