/*
 * Runs one session end to end and prints each stage: the launcher activity, the wallpaper service
 * with an engine shown until loading ends and more than ten frames are drawn, the settings screen,
 * and then the engine hidden and destroyed, followed by the engine's whole log.
 */
package com.sybevia.earth3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its host, as Android would, and prints its log:
 * {@code mvn test -Dtest=RunApp}. Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        // The app's log lines are printed as they are written.
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.sybevia.earth3d", MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        System.out.println("Launcher opened: " + shadowOf(main).getNextStartedActivity());

        EarthWallpaper service = Host.service();
        WallpaperService.Engine engine = Host.engine(service);
        SurfaceHolder holder = Host.show(service, engine);
        Host.await("the loading time", () -> Host.hits("LoadingTime") > 0);
        // Over ten frames means the render loop keeps drawing after loading.
        Host.await("frames", () -> Host.state("frames", 0) > 10);
        System.out.println("Engine state: " + AppThread.getInstance().getAppState());

        // setup runs the screen through create, start and resume.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Host.hide(engine, holder);
        // Destroyed after being hidden, as the system does, so its session ends before the log is
        // printed.
        engine.onDestroy();
        System.out.println("Engine log:\n" + AppThread.getInstance().getOgreLog());
    }
}
