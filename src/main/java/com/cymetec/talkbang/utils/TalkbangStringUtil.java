package com.cymetec.talkbang.utils;

public class TalkbangStringUtil {
    /**
     * True for null, for "" and for the text "null", which getString gives for a JSON null.
     */
    public static boolean isStringEmpty(String str) {
        return str == null || str.isEmpty() || str.contentEquals("null");
    }
}
