package com.sybevia.earth3d;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the system's part for the tests: a process start, the wallpaper service with its engines
 * and surfaces, and waits on the render thread.
 */
final class Host {
    private Host() {
    }

    /**
     * The app's singletons outlive a Robolectric test; this clears them, so that the test meets
     * them as a new process would (the previous render thread is left idle).
     */
    static void newProcess() throws Exception {
        // Each pair is a class and a static field; an int field goes back to 0, the others to
        // null.
        for (String[] name : new String[][]{{"AppThread", "instance"}, {"EarthWallpaper", "engineCount"}, {"AnalyticsTracker", "instance"}}) {
            Field field = Class.forName("com.sybevia.earth3d." + name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
    }

    static WallpaperService.Engine engine(EarthWallpaper service) {
        WallpaperService.Engine engine = service.onCreateEngine();
        // The engine is given a holder at creation, before any surface callback, as the system
        // does.
        engine.onCreate(holder());
        return engine;
    }

    /** The system's part of a surface: a holder with a Surface in it. */
    static SurfaceHolder holder() {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            // One Surface per holder, so the engine gets the same surface on every call.
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
    }

    static EarthWallpaper service() {
        return Robolectric.setupService(EarthWallpaper.class);
    }

    /** Hands the engine a surface and makes it visible, as the system does, until it is drawn on. */
    static SurfaceHolder show(EarthWallpaper service, WallpaperService.Engine engine) {
        SurfaceHolder holder = holder();
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Ready once an Init time line follows the latest surfaceChanged line; an earlier
        // surface's init does not count.
        await("the render thread to take up the surface", () -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppThread");
            int changed = -1;
            int init = -1;
            for (int i = 0; i < logs.size(); i++) {
                changed = logs.get(i).msg.startsWith("surfaceChanged(") ? i : changed;
                init = logs.get(i).msg.startsWith("Init time") ? i : init;
            }
            // With neither line logged, both are -1 and the wait goes on.
            return init > changed;
        });
        return holder;
    }

    static void hide(WallpaperService.Engine engine, SurfaceHolder holder) {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
    }

    /** Polls, running the main looper in between, until the condition holds or 10 s pass. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs work posted to the main thread, which the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        // Prints the whole log so a failed wait shows what happened.
        ShadowLog.getLogs().forEach(log -> System.out.println(log.tag + ": " + log.msg));
        fail("timed out waiting for: " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A number from the engine's state text, such as "frames" or "tilt" (index 1 is its second). */
    static float state(String name, int index) {
        Matcher m = Pattern.compile(name + "=([^ ]+)").matcher(AppThread.getInstance().getAppState());
        if (!m.find()) {
            throw new AssertionError("no " + name + " in " + AppThread.getInstance().getAppState());
        }
        // Values end at a space; a comma-separated one is split, so tilt=0.1,0.2,0.3 with index 2
        // gives 0.3.
        return Float.parseFloat(m.group(1).split(",")[index]);
    }

    /** The hits that the analytics library took, as it logs them, that hold every part ("t=timing"). */
    static long hits(String... parts) {
        // Counts over the whole log of the test, so a count never drops.
        return ShadowLog.getLogsForTag("GAv4").stream()
                .filter(log -> log.msg.startsWith("Hit delivery requested") && Arrays.stream(parts).allMatch(log.msg::contains))
                .count();
    }
}
