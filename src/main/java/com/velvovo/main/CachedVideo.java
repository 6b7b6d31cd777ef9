/*
 * Plain holder for one CacheList row, a downloaded video's id, channel id and local file path,
 * plus the table and column names DatabaseHelper uses to create, insert, read and delete those
 * rows.
 */
package com.velvovo.main;

class CachedVideo {
    static final String COLUMN_CHANNELID = "channel_id";
    static final String COLUMN_PATH = "video_path";
    static final String TABLE_NAME = "CacheList";
    static final String COLUMN_VIDEOID = "video_id";

    int getVideoId() {
        return videoId;
    }

    int getChannelId() {
        return channelId;
    }

    void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    String getVideoPath() {
        return videoPath;
    }

    private int channelId;
    private int videoId;
    private String videoPath;
    void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
