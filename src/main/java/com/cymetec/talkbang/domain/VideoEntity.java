/*
 * Plain holder of one video's path, title, duration, size and ID.
 */
package com.cymetec.talkbang.domain;

public class VideoEntity {
    public String filePath;
    public String title;
    public int duration;
    public int size;
    public int ID;
}
