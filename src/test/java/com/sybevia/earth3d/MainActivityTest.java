/*
 * Checks the launcher entry: while the wallpaper is not the current one, MainActivity opens the
 * live wallpaper picker preset to its own service, and once WallpaperManager reports it as the
 * current component it opens the settings screen instead, finishing itself both times.
 */
package com.sybevia.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sends the launcher's own intent, and only onCreate runs, which is enough for the redirect to
     * happen.
     */
    private static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.sybevia.earth3d", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).create();
    }

    @Test
    public void launchOpensThePickerPresetToTheWallpaperUntilItIsActiveThenTheSettings() {
        MainActivity activity = launch().get();
        // The intent of the activity that MainActivity started.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName wallpaper = new ComponentName(activity, EarthWallpaper.class);
        assertEquals(wallpaper, picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // It finishes, so no screen of its own stays behind.
        assertTrue(activity.isFinishing());

        // The system's picker, which holds this permission, makes the wallpaper active.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        // The shadow WallpaperManager keeps this as the current component, and the second launch
        // below reads it.
        WallpaperManager.getInstance(activity).setWallpaperComponent(wallpaper);
        activity = launch().get();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
