/*
 * Keeps the application context in a static field from onCreate on, and at each process start
 * turns rows left downloading or queued into paused rows before any activity opens.
 */
package com.valrorel.downloaderlib;

import android.app.Application;
import android.content.Context;

import com.valrorel.billing.StoreBilling;
import com.valrorel.database.DownloadDatabase;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Rows that a killed process left downloading or queued show as paused.
        new DownloadDatabase(this).requeueUnfinished();
    }

    /**
     * The application context.
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * Whether the app is purchased, as MainActivity.isPurchased() answers.
     */
    public static boolean isPurchased() {
        return StoreBilling.isPurchased();
    }
}
