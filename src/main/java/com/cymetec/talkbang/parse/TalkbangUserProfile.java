/*
 * Holds one user's profile as plain fields with getters and setters, and does no checking or
 * conversion. Instances are held by TalkbangProfileManager under easemob_username and read by the
 * adapter, DemoHelper and UserProfileManager.
 */
package com.cymetec.talkbang.parse;

public class TalkbangUserProfile {
    private int uid;
    /**
     * The tests save type 2 for a user and read 2 back from the next fetch.
     */
    private int user_type;
    private int gender;
    /**
     * May be null. The list row then shows the user name instead, and DemoHelper passes the null
     * on to EaseUI.
     */
    private String nick_name;
    /**
     * May be null. The list row then shows the default avatar image.
     */
    private String avatar;
    /**
     * This is the key TalkbangProfileManager stores the profile under. A profile whose name is
     * null is stored under a null key.
     */
    private String easemob_username;
    private String nationality;
    private String residency;
    private String signature;
    /**
     * The tests show that a null text introduction from the back end makes the profile screen show
     * its default text.
     */
    private String txt_introduction;
    /**
     * The tests show that a null audio introduction hides the play button. A non-null value is a
     * URL the profile screen plays.
     */
    private String audio_introduction;
    private String video_introduction;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEasemob_username() {
        return easemob_username;
    }

    public void setEasemob_username(String easemob_username) {
        this.easemob_username = easemob_username;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getResidency() {
        return residency;
    }

    public void setResidency(String residency) {
        this.residency = residency;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getTxt_introduction() {
        return txt_introduction;
    }

    public void setTxt_introduction(String txt_introduction) {
        this.txt_introduction = txt_introduction;
    }

    public String getAudio_introduction() {
        return audio_introduction;
    }

    public void setAudio_introduction(String audio_introduction) {
        this.audio_introduction = audio_introduction;
    }

    public void setVideo_introduction(String video_introduction) {
        this.video_introduction = video_introduction;
    }
}
