/*
 * Manages a SQLite database of channels, per-channel viewing time, videos stored as JSON text, and
 * a CacheList of downloaded files. The caching worker reads channels, ChannelLog and unwatched
 * videos here, then after each download writes the local path into the video's JSON with
 * updateVideo and records it in CacheList with insertVideo. deleteSeenCacheVideos removes the
 * CacheList rows and files of watched videos, then the Video rows themselves. Several methods
 * close the handle after use, so each call reopens it through getWritableDatabase or
 * getReadableDatabase.
 */
package com.velvovo.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvovo.main.Model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 3;
    /**
     * Passing an absolute path instead of a bare name makes SQLiteOpenHelper open this exact file
     * under app_flutter, and onCreate runs only if no file exists there yet.
     */
    private static final String DATABASE_PATH = "/data/user/0/com.velvovo.main/app_flutter/kinzy.db";
    private static final String DATABASE_NAME = "kinzy";

    DatabaseHelper(Context context) {
        super(context, DATABASE_PATH, null, DATABASE_VERSION);
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign key enforcement is a per-connection setting in SQLite, so it is switched on each
        // time a connection opens.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created; a Video row keeps the video's details as a
        // JSON string in its video column, and seen_at 0 means not yet watched.
        db.execSQL("CREATE TABLE Channel (id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE ChannelLog (channel_id INTEGER, time_spent INTEGER)");
        db.execSQL("CREATE TABLE Video (id INTEGER PRIMARY KEY, channel_id INTEGER, video TEXT, seen_at INTEGER DEFAULT 0, timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + CachedVideo.TABLE_NAME + " (" + CachedVideo.COLUMN_VIDEOID + " INTEGER, "
                + CachedVideo.COLUMN_CHANNELID + " INTEGER, " + CachedVideo.COLUMN_PATH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Adds one CacheList row from the video's id, channel and path; nothing enforces uniqueness,
     * so repeating a video id adds a second row.
     */
    void insertVideo(CachedVideo video) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(CachedVideo.COLUMN_VIDEOID, video.getVideoId());
        values.put(CachedVideo.COLUMN_CHANNELID, video.getChannelId());
        values.put(CachedVideo.COLUMN_PATH, video.getVideoPath());
        db.insert(CachedVideo.TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Returns an empty list when CacheList has no rows, because moveToFirst then fails.
     */
    List<CachedVideo> getAllVideo() {
        List<CachedVideo> videoList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM " + CachedVideo.TABLE_NAME;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                CachedVideo video = new CachedVideo();
                video.setVideoId(cursor.getInt(cursor.getColumnIndex(CachedVideo.COLUMN_VIDEOID)));
                video.setChannelId(cursor.getInt(cursor.getColumnIndex(CachedVideo.COLUMN_CHANNELID)));
                video.setVideoPath(cursor.getString(cursor.getColumnIndex(CachedVideo.COLUMN_PATH)));
                videoList.add(video);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return videoList;
    }

    /**
     * Counts CacheList rows by running a full select and reading the cursor's row count.
     */
    int getCacheCount() {
        String countQuery = "SELECT  * FROM " + CachedVideo.TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    List<Integer> getChannels() {
        String selectQuery = "SELECT  * FROM Channel";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Integer> channels = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                channels.add(cursor.getInt(cursor.getColumnIndex("id")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return channels;
    }

    /**
     * Returns up to count unwatched videos of one channel, newest timestamp first. Rows whose JSON
     * already has a video_path are dropped after the LIMIT is applied, so fewer than count may
     * come back: with count 3 and the newest three already cached, the result is empty. Rows with
     * unparsable JSON or no id or video_url are logged and skipped.
     */
    List<Video> getVideos(int channelId, int count) {
        String videoQuery = "SELECT  * FROM Video WHERE seen_at = 0 AND channel_id = "+channelId+" ORDER BY timestamp DESC LIMIT "+count;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(videoQuery, null);
        List<Video> videos = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject object = new JSONObject(cursor.getString(cursor.getColumnIndex("video")));
                    if(!object.has("video_path") || object.getString("video_path") == null) {
                        Video video = new Video();
                        video.setId(object.getInt("id"));
                        video.setVideoUrl(object.getString("video_url"));
                        // A placeholder, since the local path exists only after the worker
                        // downloads the file.
                        video.setVideoPath("n/a");
                        videos.add(video);
                    }
                } catch (JSONException e) {
                    Log.d("video_cache", e.getMessage());
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return videos;
    }

    /**
     * Sets or overwrites the video_path key in the row's JSON and writes the whole string back,
     * which takes the row out of getVideos results. Nothing changes if no row has that id or the
     * JSON fails to parse.
     */
    public void updateVideo(String path, int videoId) {
        String selectQuery = "SELECT  * FROM Video WHERE id = "+videoId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                JSONObject object = new JSONObject(cursor.getString(cursor.getColumnIndex("video")));
                object.put("video_path", path);
                ContentValues contentValues = new ContentValues();
                contentValues.put("video", object.toString());
                db.update("Video", contentValues, "id = "+videoId, null);
            } catch (JSONException e) {
                Log.d("video_cache", e.getMessage());
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Removes every CacheList row with this video id; the file on disk is left in place.
     */
    public void deleteVideo(CachedVideo v) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(CachedVideo.TABLE_NAME, CachedVideo.COLUMN_VIDEOID + " = ?",
                new String[]{String.valueOf(v.getVideoId())});
        db.close();
    }

    public void deleteSeenVideos() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Video", " seen_at > ?", new String[]{"0"});
        db.close();
    }

    /**
     * The ORDER BY has no effect on the count; the number is only logged and returned.
     */
    public int seenVideoCount() {
        String videoQuery = "SELECT  * FROM Video WHERE seen_at > 0 ORDER BY timestamp DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(videoQuery, null);
        Log.d("seenvideoCount", "seenvideoCount");
        Log.d("seenvideoCount", String.valueOf(cursor.getCount()));
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Gathers watched Video rows, removes each one's CacheList entry and downloaded file, then
     * deletes the Video rows through deleteSeenVideos.
     */
    public void deleteSeenCacheVideos() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM Video WHERE seen_at > 0 ORDER BY timestamp DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Integer> videoIds = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject object = new JSONObject(cursor.getString(cursor.getColumnIndex("video")));
                    int videoId = object.getInt("id");
                    Video video = new Video();
                    video.setId(object.getInt("id"));
                    video.setVideoUrl(object.getString("video_url"));
                    // getString throws when video_path is absent, so watched videos that were
                    // never downloaded are left out of both lists.
                    video.setVideoPath(object.getString("video_path"));
                    videoIds.add(videoId);
                    videos.add(video);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }

        // Both lists are filled together, so index i is the same video in each; a failure on one
        // video is logged and the loop continues.
        if (videoIds.size() > 0) {
            for (int i = 0; i < videoIds.size(); i++) {
                try {
                    db.delete(CachedVideo.TABLE_NAME, CachedVideo.COLUMN_VIDEOID + " = ?",
                            new String[]{String.valueOf(videoIds.get(i))});
                    File file = new File(videos.get(i).getVideoPath());
                    if(file.exists()){
                        file.delete();
                    }
                } catch (Exception e) {
                    Log.d("worker_error", e.toString());
                }
            }
            // Runs only if at least one watched video parsed; otherwise the watched Video rows
            // stay.
            deleteSeenVideos();
        }
        cursor.close();
    }

    /**
     * Maps channel id to time spent; if a channel has several rows, the last one read replaces the
     * earlier ones instead of being summed.
     */
    HashMap<Integer, Long> getChannelLog() {
        String selectQuery = "SELECT * FROM ChannelLog";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        HashMap<Integer, Long> map = new HashMap<Integer, Long>();
        if (cursor.moveToFirst()) {
            do {
                int channelId = cursor.getInt(cursor.getColumnIndex("channel_id"));
                long timeSpent = cursor.getLong(cursor.getColumnIndex("time_spent"));
                map.put(channelId, timeSpent);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }
}
