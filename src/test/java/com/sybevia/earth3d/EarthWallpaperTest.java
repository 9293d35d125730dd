/*
 * Covers the wallpaper service and its engines from the system's side: surfaces handed over and
 * taken back, the copy of the engine's defaults into the preferences on first load, live changes
 * to the preferences, and the rule that only the active engine's surface and events count. Each
 * test starts a fresh simulated process and preferences file. Loading and drawing run on the
 * render thread, so the tests wait on its log, its state text or the analytics hits.
 */
package com.sybevia.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EarthWallpaperTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("earth3d", Context.MODE_PRIVATE);
    }

    @Test
    public void surfaceIsAttachedSyncedAppliedOnceAndDrawnWhileVisible() {
        // Stored before the service exists, so the load has a stored value to apply.
        prefs.edit().putInt("Scale", 37).commit();
        EarthWallpaper service = Host.service();
        WallpaperService.Engine engine = Host.engine(service);
        SurfaceHolder holder = Host.show(service, engine);
        AppThread app = engine3d();

        // UseDefaultSettings is on: the engine's own values are copied into the preferences.
        Host.await("preferences synced", () -> prefs.contains("StarsCount"));
        // Set up to wait on StarsCount, since the copy happens on the render thread once the
        // engine is loaded.
        assertEquals((int) app.getParameter("StarsCount"), prefs.getInt("StarsCount", -1));
        // The engine holds booleans as float parameters, and a value above 0.5 counts as on.
        assertEquals(app.getParameter("ScatteringEnabled") > 0.5, prefs.getBoolean("ScatteringEnabled", false));
        // Loaded: the stored preferences are applied and the loading time is reported.
        Host.await("loading time sent", () -> Host.hits("LoadingTime") == 1);
        // The copy of the defaults leaves Scale alone: the stored 37 reaches the engine.
        assertEquals(37, app.getParameter("Scale"), 0);
        assertTrue(prefs.contains("LightingEnabled"));

        float frames = Host.state("frames", 0);
        Host.await("frames drawn", () -> Host.state("frames", 0) > frames + 2);
        engine.onVisibilityChanged(false);
        // 100 ms lets a frame already under way finish; the count must then stay still for 300 ms.
        Host.sleep(100);
        float hidden = Host.state("frames", 0);
        Host.sleep(300);
        assertEquals(hidden, Host.state("frames", 0), 0);

        // A second engine's surface is attached too, but the preferences are not applied again.
        WallpaperService.Engine second = Host.engine(service);
        SurfaceHolder secondHolder = Host.show(service, second);
        // Frames counted from the hidden engine's last count show that drawing resumed on the
        // second surface.
        Host.await("frames drawn", () -> Host.state("frames", 0) > hidden + 2);
        assertEquals(1, Host.hits("LoadingTime"));

        // Destroying the active surface detaches it; the other one takes its place until it goes too.
        Host.hide(second, secondHolder);
        // The log's last line is checked, so no surface was attached after this detach.
        Host.hide(engine, holder);
        assertTrue(app.getOgreLog().endsWith("Surface detached\n"));
    }

    @Test
    public void withDefaultsOffTheStoredValuesReachTheEngine() {
        // With defaults off, the stored 5 and false are not overwritten: false reaches the engine
        // as 0.
        prefs.edit().putBoolean("UseDefaultSettings", false).putInt("StarsCount", 5).putBoolean("DetailedSun", false).commit();
        EarthWallpaper service = Host.service();
        WallpaperService.Engine engine = Host.engine(service);
        SurfaceHolder holder = Host.show(service, engine);
        Host.await("stored values set", () -> engine3d().getParameter("StarsCount") == 5 && engine3d().getParameter("DetailedSun") == 0);
        Host.hide(engine, holder);
    }

    @Test
    public void eventsOfAnEngineThatIsNotActiveAreDropped() {
        EarthWallpaper service = Host.service();
        WallpaperService.Engine first = Host.engine(service);
        WallpaperService.Engine second = Host.engine(service);
        SurfaceHolder firstHolder = Host.show(service, first);
        // Shown last, the second engine is the active one.
        SurfaceHolder secondHolder = Host.show(service, second);

        float y = Host.state("offset", 1);
        // Of the two moves, tagged 1 and 2, only the one tagged 2, for the engine shown last, may
        // apply: y grows by 7, not 5 or 12.
        engine3d().postEvent(new AppThread.MoveEvent(0, 5), 1);
        engine3d().postEvent(new AppThread.MoveEvent(0, 7), 2);
        Host.await("move applied", () -> Host.state("offset", 1) != y);
        assertEquals(y + 7, Host.state("offset", 1), 0.001);

        // The inactive surface goes first; once the active one goes too, none is left to attach.
        Host.hide(first, firstHolder);
        Host.hide(second, secondHolder);
        assertTrue(engine3d().getOgreLog().endsWith("Surface detached\n"));
    }

    @Test
    public void changedPreferencesReachTheEngineAndDefaultCoveredOnesOnlyWithDefaultsOff() {
        EarthWallpaper service = Host.service();
        WallpaperService.Engine engine = Host.engine(service);
        SurfaceHolder holder = Host.show(service, engine);
        Host.await("preferences applied", () -> Host.hits("LoadingTime") == 1);

        float stars = engine3d().getParameter("StarsCount");
        prefs.edit().putInt("StarsCount", (int) stars + 1).commit();
        prefs.edit().putInt("RotationSpeed", 71).commit();
        // RotationSpeed was committed after StarsCount, so waiting for it gives the StarsCount
        // change time to take effect if it were going to.
        Host.await("rotation speed set", () -> engine3d().getParameter("RotationSpeed") == 71);
        assertEquals(stars, engine3d().getParameter("StarsCount"), 0);

        prefs.edit().putBoolean("UseDefaultSettings", false).commit();
        prefs.edit().putInt("StarsCount", (int) stars + 2).commit();
        // With defaults off, the same kind of change now reaches the engine.
        Host.await("stars count set", () -> engine3d().getParameter("StarsCount") == stars + 2);
        Host.hide(engine, holder);
    }

    /**
     * Looked up on each call, because newProcess drops the instance between tests.
     */
    private static AppThread engine3d() {
        return AppThread.getInstance();
    }
}
