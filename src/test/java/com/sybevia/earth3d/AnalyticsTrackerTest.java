/*
 * Checks, in a fresh simulated process, that analytics hits carry the anonymous id stored on first
 * use and the device's first ABI, that a keep-alive event follows only after five minutes with no
 * hit, and that the wallpaper engine reuses the id and ends its session and timer thread on
 * destroy. Hits are counted from the analytics library's log through Host.hits, and idle time is
 * passed by advancing the main looper's clock instead of waiting it out.
 */
package com.sybevia.earth3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Before
    public void setUp() throws Exception {
        // Drops the tracker singleton, so the getInstance call below builds a new one as a new
        // process would.
        Host.newProcess();
    }

    /**
     * Advances the main looper's clock by this many minutes and runs what falls due in that span.
     */
    private static void idle(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void hitsCarryTheStoredIdAndTheAbiAndIdleSessionsAreKeptAlive() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.sendScreenView("Settings");
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("AnonymousUserID", "");
        // 36 is the length of a UUID in its usual text form.
        assertEquals(36, id.length());
        String tagged = "cd1=" + Build.SUPPORTED_ABIS[0] + ", cid=";
        // Both strings must appear in one logged hit, and exactly one such hit is expected.
        Host.await("the screen view", () -> Host.hits(" cd=Settings, " + tagged, "t=screenview, tid=UA-00000000-1, uid=" + id + ",") == 1);

        // The keep-alive event follows five idle minutes; each hit pushes it back.
        idle(4);
        // At minute 4 this hit restarts the count: after the next four minutes only 4 have passed
        // since it, so no keep-alive is due yet.
        tracker.sendTiming("LoadingTime", 5);
        idle(4);
        // A real 300 ms pause lets any hit that was already on its way be logged before its
        // absence is checked.
        Host.sleep(300);
        assertEquals(0, Host.hits("supportSession"));
        // Five minutes have now passed since the timing hit.
        idle(1);
        Host.await("the keep-alive", () -> Host.hits("ea=supportSession") == 1);

        // The wallpaper's engine reuses the stored id for its screen view, and ends its session and
        // its keep-alive timer.
        long timers = timerThreads();
        WallpaperService.Engine engine = Host.engine(Host.service());
        Host.await("the engine's screen view", () -> Host.hits(" cd=Wallpaper, " + tagged, "t=screenview, tid=UA-00000000-1, uid=" + id + ",") == 1);
        engine.onDestroy();
        Host.await("the end of the session", () -> Host.hits(" cd=Wallpaper, ") == 2 && Host.hits("sc=end") == 1);
        // Threads are counted before and after, so the check needs only the engine's own timer
        // thread to be gone.
        Host.await("the engine's timer thread to end", () -> timerThreads() == timers);
    }

    /**
     * java.util.Timer gives its threads default names that start with "Timer-".
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
