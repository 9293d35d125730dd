/*
 * Keeps the application context and the process start time in static fields, set in onCreate, for
 * code that has no Context of its own. It also reports to analytics how long the globe took to
 * load, and sets up crash reporting so that each report carries the renderer's log and recent
 * system log lines.
 */
package com.sybevia.earth3d;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Error;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EarthApplication extends Application
{
    private static Context appContext;
    private static long startTime;

    /**
     * Called from the render thread once the globe has loaded; the elapsed time is measured here
     * and the analytics call is posted to the main looper.
     */
    static void reportLoadingTime()
    {
        final long loadingTime = System.currentTimeMillis() - startTime;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> sendLoadingTime(loadingTime));
    }

    public static Context getAppContext()
    {
        return EarthApplication.appContext;
    }

    /**
     * Runs "logcat -d -t 100", which dumps the last 100 lines and exits. On any failure the lines
     * read so far are returned, possibly an empty string.
     */
    private String readLogcat()
    {
        StringBuilder log = new StringBuilder();
        ArrayList<String> commandLine = new ArrayList<>();
        commandLine.add("logcat");
        commandLine.add("-d");
        commandLine.add("-t");
        commandLine.add("100");

        try
        {
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
                log.append(line);
                log.append("\n");
            }
            in.close();
            process.waitFor();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return log.toString();
    }

    private static void sendLoadingTime(final long loadingTime)
    {
        AnalyticsTracker.getInstance().sendTiming("LoadingTime", loadingTime);
    }

    /**
     * Returning true lets the report be sent with the extra "Log" tab attached.
     */
    private boolean addLogMetadata(Error report) {
        report.addToTab("Log", "Ogre", AppThread.getInstance().getOgreLog());
        report.addToTab("Log", "System", readLogcat());
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before anything else so the loading time covers all of application start-up.
        startTime = System.currentTimeMillis();
        appContext = getApplicationContext();
        Bugsnag.init(this);
        Bugsnag.beforeNotify(  (report) -> addLogMetadata(report) );
        AnalyticsTracker.getInstance();
    }
}
