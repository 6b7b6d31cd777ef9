/*
 * Runs periodically in the background to download videos into the app's cache directory ahead of
 * time. doWork goes ahead only when the activity's heartbeat timestamp is more than three minutes
 * old. initCaching then takes channels, viewing time and unwatched videos from DatabaseHelper,
 * downloads each file, and records its path in both the Video JSON and CacheList. It always
 * reports success, so failures never make WorkManager retry.
 */
package com.velvovo.main;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvovo.main.Model.Video;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoWorker extends Worker {
    private static final String IS_APP_ACTIVE = "isAppActive";

    public VideoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("worker", "worker started");
        if (isAppRunning(getApplicationContext())) {
            initCaching();
        }
        return Result.success();
    }

    /**
     * Stops once CacheList holds 50 or more rows; the check is made once per run, so one run can
     * push the count past 50.
     */
    private void initCaching() {
        Log.d("worker", "init caching running check");
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.seenVideoCount();
        int cacheCount = db.getCacheCount();
        if (cacheCount < 50) {
            List<Integer> channels = db.getChannels();
            HashMap<Integer, Long> channelLog = db.getChannelLog();
            HashMap<Integer, Long> percentChannelLog = new HashMap<Integer, Long>();
            // Starting at 1 means the division below never divides by zero, even when ChannelLog
            // is empty.
            long totalTime = 1;
            for (Map.Entry<Integer, Long> log : channelLog.entrySet()) {
                totalTime += log.getValue();
            }

            for (Map.Entry<Integer, Long> log : channelLog.entrySet()) {
                int channelId = log.getKey();
                // Integer percent of total time: times 300 and 99 give a total of 400, so
                // 30000/400 = 75 and 9900/400 = 24.
                long channelPercent = (log.getValue() * 100) / totalTime;
                percentChannelLog.put(channelId, channelPercent);
            }
            for (int i = 0; i < channels.size(); i++) {
                long percent = percentChannelLog.containsKey(channels.get(i)) ? percentChannelLog.get(channels.get(i)) : 0;
                // The percent becomes a video count at 60%, so 75 gives 45 and 24 gives 14; a
                // channel missing from ChannelLog gets 0, raised to 1 below.
                int videoCount = (int) Math.floor(percent * 0.6);
                try {
                    if (videoCount == 0) {
                        videoCount = 1;
                    }
                    List<Video> videos = db.getVideos(channels.get(i), videoCount);
                    Log.d("video_cache_2435", String.valueOf(videos.size()));
                    if (videos.size() > 0) {
                        for (int j = 0; j < videos.size(); j++) {
                            String videoPath = downloadFile(videos.get(j).getId(), videos.get(j).getVideoUrl());
                            // A null path means the download failed, so the video stays uncached
                            // and is picked again on the next run.
                            if (videoPath != null) {
                                db.updateVideo(videoPath, videos.get(j).getId());
                                CachedVideo video = new CachedVideo();
                                video.setChannelId(channels.get(i));
                                video.setVideoId(videos.get(j).getId());
                                video.setVideoPath(videoPath);
                                db.insertVideo(video);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Writes the whole response body to a file named by the id and returns that path, or null on
     * any IOException, including a malformed URL. The content length comes from a separate
     * connection opened before the data stream.
     */
    private static String downloadFile(int id, String link) {
        try {

            URL url = new URL(link);
            int videoLength = url.openConnection().getContentLength();
            File cacheDir = new File("/data/user/0/com.velvovo.main/cache/");
            byte[] buffer;
            try (DataInputStream dataInputStream = new DataInputStream(url.openStream())) {
                // A negative length means none was reported, so the body is read in 8192-byte
                // chunks until end of stream; otherwise exactly that many bytes are read, and a
                // shorter body throws EOFException.
                if (videoLength < 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int read; (read = dataInputStream.read(chunk)) != -1; ) {
                        bytes.write(chunk, 0, read);
                    }
                    buffer = bytes.toByteArray();
                } else {
                    buffer = new byte[videoLength];
                    dataInputStream.readFully(buffer);
                }
            }


            File videoFile = new File(cacheDir, String.valueOf(id));
            try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(videoFile))) {
                dataOutputStream.write(buffer);
                dataOutputStream.flush();
            }


            return cacheDir.getAbsolutePath() + File.separator + id;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the stored timestamp is more than 180000 ms old; with nothing stored, the current
     * time is the default and the result is false.
     */
    private static boolean isAppRunning(Context context) {
        Log.d("worker", "worker running check");
        Log.d("worker", String.valueOf(System.currentTimeMillis()));
        Log.d("worker", String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getLong(IS_APP_ACTIVE, System.currentTimeMillis())));
        Log.d("worker", String.valueOf(System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(context).getLong(IS_APP_ACTIVE, System.currentTimeMillis()) > 180000));
        return System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(context).getLong(IS_APP_ACTIVE, System.currentTimeMillis()) > 180000;
    }
}
