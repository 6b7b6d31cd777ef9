/*
 * Holds one video's numeric id, its URL and a local file path, read and written only through plain
 * getters and setters that make no checks.
 */
package com.velvovo.main.Model;

public class Video {
    private int id;
    private String videoUrl;
    private String videoPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
