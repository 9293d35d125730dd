/*
 * Sends analytics hits through one Google Analytics tracker and keeps a five-minute main-thread
 * timer that sends a "supportSession" event when no other hit has gone out. The lazily built
 * instance tags every later hit with a stored anonymous user id and with the device's primary CPU
 * ABI as custom dimension 1. sendEvent, sendScreenView and sendTiming each send their hit and then
 * rearm the timer, except sendEvent("ApplicationEnd"), which only cancels it. The timeout task
 * itself goes through sendEvent, so it keeps firing every five minutes until ApplicationEnd is
 * sent.
 */
package com.sybevia.earth3d;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.UUID;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

final class AnalyticsTracker {
    /**
     * Shared instance, built on the first getInstance call.
     */
    private static AnalyticsTracker instance;
    /**
     * Bound to the main looper, so the timeout task runs on the UI thread whatever thread calls
     * the send methods.
     */
    private Handler handler;
    private boolean sessionStarted;
    private Runnable sessionTimeoutTask;
    private Tracker tracker;

    private AnalyticsTracker() {
        // The application context is used rather than an activity, so this long-lived instance
        // holds no activity.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(EarthApplication.getAppContext());
        analytics.setDryRun(false);
        this.tracker = analytics.newTracker(R.xml.global_tracker);
        // "&uid" is sent with every later hit from this tracker, so hits from one install share
        // the same id.
        this.tracker.set("&uid", getOrCreateUserId());
        this.tracker.set("&cd1", getCpuAbi());
        this.handler = new Handler(Looper.getMainLooper());
        this.sessionTimeoutTask = new Runnable() {
            public void run() {
                AnalyticsTracker.this.sendEvent("supportSession");
            }
        };
        new Runnable() {
            public void run() {
                AnalyticsTracker.this.sessionStarted = true;
                AnalyticsTracker.this.sendEvent("ApplicationStarted");
            }
        };
        new Runnable() {
            public void run() {
                AnalyticsTracker.this.sessionStarted = false;
                AnalyticsTracker.this.sendEvent("ApplicationEnd");
            }
        };
        new Runnable() {
            public void run() {
                AnalyticsTracker.this.sendScreenView(AnalyticsTracker.this.getCurrentScreen());
            }
        };
    }

    private String getCurrentScreen() {
        return "Unknown screen";
    }

    static AnalyticsTracker getInstance() {
        // The first call builds the tracker and reads or creates the user id; later calls reuse
        // it.
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    private String getCpuAbi() {
        // From Lollipop on, the first SUPPORTED_ABIS entry is the preferred ABI; older releases
        // only have the single CPU_ABI field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis.length > 0) {
                return abis[0];
            }
            return "Unknown";
        }
        return Build.CPU_ABI;
    }

    private String getOrCreateUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EarthApplication.getAppContext());
        String userId = prefs.getString("AnonymousUserID", "");
        // A missing key also reads as "" here, so a random UUID is made once and saved with apply,
        // which writes in the background; later launches read it back.
        if (userId.length() == 0) {
            userId = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("AnonymousUserID", userId);
            edit.apply();
        }
        return userId;
    }

    // Sends a keep-alive event after five minutes without other tracking activity.
    private void restartSessionTimer() {
        // Removing first keeps at most one pending timeout, so each hit pushes the deadline back
        // by a full five minutes.
        this.handler.removeCallbacks(this.sessionTimeoutTask);
        this.handler.postDelayed(this.sessionTimeoutTask, 300000);
    }

    void sendEvent(String action) {
        this.tracker.send(new HitBuilders.EventBuilder().setCategory("general").setAction(action).build());
        // ApplicationEnd does not rearm the timer, and cancels one that is pending.
        if (!action.equals("ApplicationEnd")) {
            restartSessionTimer();
        } else {
            this.handler.removeCallbacks(this.sessionTimeoutTask);
        }
    }

    void sendScreenView(String screenName) {
        // The screen name is set on the tracker itself, so it also stays attached to hits sent
        // after this one.
        this.tracker.setScreenName(screenName);
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        restartSessionTimer();
    }

    void sendTiming(String variable, long value) {
        this.tracker.send(new HitBuilders.TimingBuilder().setCategory("general").setVariable(variable).setValue(value).build());
        restartSessionTimer();
    }
}
