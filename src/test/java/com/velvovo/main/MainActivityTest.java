/*
 * Launches MainActivity under Robolectric with the launcher intent and checks what app start
 * leaves behind. It expects exactly one periodic VideoWorker job repeating every 15 minutes, and
 * an "isAppActive" preference holding the launch time in milliseconds. WorkManager is
 * reinitialised before the test so the job can be queried straight after launch. The preference is
 * then cleared and the main looper advanced two virtual minutes, to show the running activity
 * writes the timestamp again after launch.
 */
package com.velvovo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app start, with MainActivity launched as the host launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void startWorkManager() {
        context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so enqueued
        // work is already recorded when the test queries it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private List<WorkInfo> enqueuedWork() throws Exception {
        // A periodic job returns to ENQUEUED after each run, so counting ENQUEUED and RUNNING
        // finds it whichever state it is in.
        return WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(
                Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))).get();
    }

    @Test
    public void launchSchedulesTheWorkerAndKeepsTheAppActive() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must resolve to MainActivity, so the app is started the
        // way the home screen starts it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        long before = System.currentTimeMillis();
        // Launching twice but expecting one job means a second start must keep the existing
        // periodic work rather than add another.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        List<WorkInfo> work = enqueuedWork();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(VideoWorker.class.getName()));
        // 15 minutes is WorkManager's minimum repeat interval for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 0 would fail the range check, so launch must have stored a wall-clock
        // time between before and now.
        long launched = pref.getLong("isAppActive", 0);
        assertTrue(launched >= before && launched <= System.currentTimeMillis());

        // Zeroing the value and idling the main looper proves the refresh comes from work posted
        // to it, not from launch alone.
        pref.edit().putLong("isAppActive", 0).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(pref.getLong("isAppActive", 0) >= launched);
        System.out.println("App start: " + work.size() + " periodic VideoWorker every "
                + work.get(0).getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min; isAppActive "
                + launched + ", refreshed " + pref.getLong("isAppActive", 0));
    }
}
