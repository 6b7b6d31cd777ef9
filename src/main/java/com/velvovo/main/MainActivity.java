/*
 * Starts the app's UI, schedules VideoWorker every 15 minutes, and keeps a heartbeat timestamp in
 * default shared preferences that the worker reads. All existing work is cancelled first, so
 * reopening the activity leaves a single periodic request. The heartbeat is refreshed every two
 * minutes until onDestroy removes the handler's callbacks.
 */
package com.velvovo.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.concurrent.TimeUnit;

public class MainActivity extends FlutterActivity {
    private static final String IS_APP_ACTIVE = "isAppActive";
    private final Handler m_Handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
        WorkManager.getInstance().cancelAllWork();
        PeriodicWorkRequest saveRequest = new PeriodicWorkRequest.Builder(VideoWorker.class, 15, TimeUnit.MINUTES).build();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(IS_APP_ACTIVE, System.currentTimeMillis()).apply();
        WorkManager.getInstance().enqueue(saveRequest);
        runTimer();

    }

    @Override
    protected void onDestroy() {
        m_Handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The first update runs at once on the calling thread, then the runnable reposts itself
     * through m_Handler every 120000 ms, which stays under the worker's 180000 ms threshold while
     * the activity lives.
     */
    void runTimer() {
        new Runnable() {
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong(IS_APP_ACTIVE, System.currentTimeMillis()).apply();
                m_Handler.postDelayed(this, 2 * 60 * 1000);
            }
        }.run();
    }

}
