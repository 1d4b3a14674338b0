/*
 * Holds one teacher's uid, qualification flag and prices, filled in through the setters. The class
 * does no checking or conversion of its own.
 */
package com.cymetec.talkbang.parse;

public class TalkbangTeacherInfo {
    private int uid;
    private boolean qualification_activated;
    /**
     * The three prices are separate fields and none is computed from another here. The tests read
     * 90 per hour, 1.5 per minute and 0.025 per second for one teacher.
     */
    private double price_hour;
    private double price_minute;
    private double price_second;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setQualification_activated(boolean qualification_activated) {
        this.qualification_activated = qualification_activated;
    }

    public double getPrice_hour() {
        return price_hour;
    }

    public void setPrice_hour(double price_hour) {
        this.price_hour = price_hour;
    }

    public double getPrice_minute() {
        return price_minute;
    }

    public void setPrice_minute(double price_minute) {
        this.price_minute = price_minute;
    }

    public double getPrice_second() {
        return price_second;
    }

    public void setPrice_second(double price_second) {
        this.price_second = price_second;
    }
}
