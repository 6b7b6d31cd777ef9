/*
 * Tests the video cache end to end under Robolectric. Rows go straight into the Video, Channel,
 * ChannelLog and CacheList tables. MainActivity is launched so it enqueues its periodic worker,
 * and a run is then forced to check which files land in the cache folder and which rows change. A
 * local HttpServer on a free port answers each video request with the text "bytes of <path>", so
 * downloads can be compared byte for byte. Every test starts from an empty app folder and a new
 * cache directory and deletes both afterwards. The other tests call DatabaseHelper's list, count,
 * delete and purge methods on hand-made cache entries.
 */
package com.velvovo.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 5: the worker caches videos as the app runs it; DatabaseHelper lists and purges them. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    /**
     * Stored paths are compared with CACHE plus a name, so this must match where the app's cache
     * folder resolves under Robolectric.
     */
    private static final File APP_DIR = new File("/data/user/0/com.velvovo.main");
    private static final File CACHE = new File(APP_DIR, "cache");

    private Context context;
    private SQLiteDatabase db;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // mkdirs returns false if the folder already exists, so leftovers from an earlier test are
        // removed first, which also leaves cacheFiles empty.
        removeAppFolder();
        assertTrue(CACHE.mkdirs());
        // Opening the writable database through DatabaseHelper creates the tables that the insert
        // helpers below write into.
        db = new DatabaseHelper(context).getWritableDatabase();
        // Port 0 lets the system pick a free port, which video() reads back when building each
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler handler = exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("bytes of " + path).getBytes();
            // "/unsized/" answers without a Content-Length (chunked)
            exchange.sendResponseHeaders(200, path.startsWith("/unsized/") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
        // Only /video/ and /unsized/ have handlers, so a path such as /missing/ gets HttpServer's
        // 404 response.
        server.createContext("/video/", handler);
        server.createContext("/unsized/", handler);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        removeAppFolder();
    }

    private static void removeAppFolder() throws Exception {
        if (APP_DIR.exists()) {
            try (Stream<Path> files = Files.walk(APP_DIR.toPath())) {
                // Reverse order visits children before their parent, so each directory is already
                // empty when File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * The video column holds JSON with the id and a URL on the local server; seenAt of 0 marks a
     * video unseen, and timestamp decides which videos count as newest.
     */
    private void video(int id, int channelId, long seenAt, long timestamp, String path) throws Exception {
        JSONObject json = new JSONObject().put("id", id)
                .put("video_url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("channel_id", channelId);
        values.put("video", json.toString());
        values.put("seen_at", seenAt);
        values.put("timestamp", timestamp);
        db.insertOrThrow("Video", null, values);
    }

    /**
     * Adds a channel and one ChannelLog row whose time_spent weighs that channel's share of the
     * downloads.
     */
    private void channel(int id, long timeSpent) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        db.insertOrThrow("Channel", null, values);
        values = new ContentValues();
        values.put("channel_id", id);
        values.put("time_spent", timeSpent);
        db.insertOrThrow("ChannelLog", null, values);
    }

    /**
     * Fakes an already cached video without the worker: a one-byte file named by the id plus its
     * CacheList row.
     */
    private void cached(int videoId, int channelId) throws Exception {
        File file = new File(CACHE, String.valueOf(videoId));
        Files.write(file.toPath(), new byte[] {1});
        ContentValues values = new ContentValues();
        values.put(CachedVideo.COLUMN_VIDEOID, videoId);
        values.put(CachedVideo.COLUMN_CHANNELID, channelId);
        values.put(CachedVideo.COLUMN_PATH, file.getPath());
        db.insertOrThrow(CachedVideo.TABLE_NAME, null, values);
    }

    /** Runs the periodic work that the app enqueued, once the app has been idle for the given minutes. */
    private void runWorkerIdleFor(int minutes) throws Exception {
        // Backdates isAppActive by the given minutes; commit writes synchronously, so the worker
        // sees the new value when it runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("isAppActive", System.currentTimeMillis() - minutes * 60_000L).commit();
        // The app enqueues a single periodic job, so the first enqueued entry is it;
        // setPeriodDelayMet makes the test driver run it at once.
        UUID id = WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(id);
    }

    private List<String> cacheFiles() {
        // File.list gives no fixed order, so the names are sorted before they are compared.
        List<String> names = new ArrayList<>(Arrays.asList(CACHE.list()));
        Collections.sort(names);
        return names;
    }

    /**
     * Collects the first column of each row as an int, in the order the query returns them.
     */
    private List<Integer> ids(String sql) {
        List<Integer> ids = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    @Test
    public void workerCachesEachChannelsShareOfUnseenVideos() throws Exception {
        // Channel 1, with 9000 of the logged time, gets every unseen video that downloads (11, 12,
        // 13 and the chunked 16) but skips the seen 14 and the 404 at 15. Channel 2, with 100,
        // gets only its newest, 22, and the unlogged channel 3 gets 31.
        channel(1, 9000);
        channel(2, 100);
        for (int id = 11; id <= 13; id++) {
            video(id, 1, 0, id, "/video/" + id);
        }
        video(14, 1, 500, 14, "/video/14");
        video(15, 1, 0, 15, "/missing/15");
        video(16, 1, 0, 16, "/unsized/16");
        video(21, 2, 0, 21, "/video/21");
        video(22, 2, 0, 22, "/video/22");
        // a channel with no watch time logged yet still gets its newest video
        ContentValues unlogged = new ContentValues();
        unlogged.put("id", 3);
        db.insertOrThrow("Channel", null, unlogged);
        video(31, 3, 0, 31, "/video/31");

        Robolectric.buildActivity(MainActivity.class).setup();
        // One idle minute is below the worker's idle threshold, so nothing is downloaded; four
        // minutes is past it.
        runWorkerIdleFor(1);
        assertEquals(List.of(), cacheFiles());

        runWorkerIdleFor(4);
        assertEquals(List.of("11", "12", "13", "16", "22", "31"), cacheFiles());
        assertArrayEquals("bytes of /video/12".getBytes(), Files.readAllBytes(new File(CACHE, "12").toPath()));
        // The chunked reply arrives whole, so the download must not depend on a Content-Length
        // header.
        assertArrayEquals("bytes of /unsized/16".getBytes(), Files.readAllBytes(new File(CACHE, "16").toPath()));
        try (Cursor cursor = db.rawQuery("SELECT video FROM Video WHERE id = ?", new String[] {"22"})) {
            assertTrue(cursor.moveToFirst());
            // Besides the file, the worker writes the local path back into the video's JSON under
            // video_path.
            assertEquals(CACHE + "/22", new JSONObject(cursor.getString(0)).getString("video_path"));
        }
        // Each downloaded file also gets a CacheList row, and the failed video 15 gets none.
        assertEquals(List.of(11, 12, 13, 16, 22, 31), ids("SELECT video_id FROM CacheList ORDER BY video_id"));
    }

    @Test
    public void workerDownloadsNothingOnceFiftyVideosAreCached() throws Exception {
        channel(1, 100);
        video(11, 1, 0, 1, "/video/11");
        // Fifty existing entries reach the cache limit, so video 11, which would otherwise
        // qualify, is never fetched.
        for (int id = 100; id < 150; id++) {
            cached(id, 1);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        runWorkerIdleFor(4);
        assertFalse(new File(CACHE, "11").exists());
    }

    @Test
    public void cachedVideosAreListedAndCounted() throws Exception {
        cached(11, 1);
        cached(21, 2);
        DatabaseHelper helper = new DatabaseHelper(context);
        List<CachedVideo> videos = helper.getAllVideo();
        assertEquals(2, videos.size());
        // Index 1 is video 21, matching the insertion order in this test.
        assertEquals(21, videos.get(1).getVideoId());
        assertEquals(2, videos.get(1).getChannelId());
        assertEquals(CACHE + "/21", videos.get(1).getVideoPath());
        assertEquals(2, helper.getCacheCount());
    }

    @Test
    public void deleteVideoRemovesOnlyThatEntry() throws Exception {
        cached(11, 1);
        cached(12, 1);
        CachedVideo video = new CachedVideo();
        video.setVideoId(11);
        // Only the video id is set on the entry, and deleting by it leaves entry 12 in place.
        new DatabaseHelper(context).deleteVideo(video);
        assertEquals(List.of(12), ids("SELECT video_id FROM CacheList"));
    }

    @Test
    public void seenVideosArePurgedWithTheirCacheEntriesAndFiles() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(context);
        for (int id = 11; id <= 13; id++) {
            // Video 11 stays unseen while 12 and 13 get seen_at 500; updateVideo then records each
            // file's path against its video id.
            video(id, 1, id == 11 ? 0 : 500, id, "/video/" + id);
            cached(id, 1);
            helper.updateVideo(new File(CACHE, String.valueOf(id)).getPath(), id);
        }
        // The two seen videos, 12 and 13, make the count 2.
        assertEquals(2, helper.seenVideoCount());
        // Purging removes seen videos from CacheList, the cache folder and the Video table,
        // keeping the unseen 11 in all three.
        helper.deleteSeenCacheVideos();
        assertEquals(List.of(11), ids("SELECT video_id FROM CacheList"));
        assertEquals(List.of("11"), cacheFiles());
        assertEquals(List.of(11), ids("SELECT id FROM Video"));
        assertEquals(0, helper.seenVideoCount());
    }
}
