/*
 * Checks the settings screen against the "earth3d" preferences and the engine. Controls show the
 * stored values and write changes back at once, the time offset buttons step the engine's
 * parameters by a step they scale, the save and load slots store and restore the engine's state
 * with the preferences, and the rate button opens the store page when something can handle it, or
 * else the web page. Robolectric gives each test a fresh application, so the preferences start
 * empty and the defaults show.
 */
package com.sybevia.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the screen itself reads and writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("earth3d", Context.MODE_PRIVATE);

    /**
     * setup runs create, start and resume, so the views hold their stored values.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void checkBoxesAndSeekBarsShowAndStoreTheirPreferences() {
        SettingsActivity activity = open();
        // With empty preferences all six boxes show checked, and every seek bar shows 50.
        int[] boxes = {R.id.enableLighting, R.id.dbgLIghtingAllowed, R.id.dbgEnableScattering, R.id.dbgEnableBump, R.id.dbgDetailedSun, R.id.dbgUseDefaults};
        for (int id : boxes) {
            assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
        }
        for (int id : new int[]{R.id.rotationSpeed, R.id.scale, R.id.gyroFactor, R.id.dbgStarsCount}) {
            assertEquals(50, ((SeekBar) activity.findViewById(id)).getProgress());
        }

        activity.findViewById(R.id.dbgEnableBump).performClick();
        // The click writes at once: the value is read back with no wait.
        assertFalse(prefs.getBoolean("BumpEnabled", true));
        ((SeekBar) activity.findViewById(R.id.gyroFactor)).setProgress(80);
        // A progress change from code also reaches the listener and is stored.
        assertEquals(80, prefs.getInt("GyroFactor", -1));

        // Opened again, the screen shows what is stored.
        activity = open();
        // A new instance shows what the first one stored.
        assertFalse(((CheckBox) activity.findViewById(R.id.dbgEnableBump)).isChecked());
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.gyroFactor)).getProgress());
        assertEquals("Version 1.0 (1)", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
    }

    @Test
    public void timeOffsetButtonsStepTheEngineAndScaleTheStep() {
        SettingsActivity activity = open();
        AppThread engine = AppThread.getInstance();
        for (String unit : new String[]{"hours", "days", "months"}) {
            // Builds the parameter name from the button prefix: "hours" gives "TimeOffset.Hours".
            String parameter = "TimeOffset." + Character.toUpperCase(unit.charAt(0)) + unit.substring(1);
            float start = engine.getParameter(parameter);
            click(activity, unit + 4);                              // + 1
            click(activity, unit + 2);                              // step x10
            click(activity, unit + 4);                              // + 10
            click(activity, unit + 1);                              // step /10
            click(activity, unit + 1);                              // step /10
            click(activity, unit + 3);                              // - 0.1
            // The step starts at 1: 1 + 10 - 0.1 = 10.9.
            assertEquals(unit, start + 10.9f, engine.getParameter(parameter), 1e-4);
            EditText field = activity.findViewById(activity.getResources().getIdentifier(unit, "id", activity.getPackageName()));
            // The unit's text field shows the value formatted with %f, six decimals in the default
            // locale.
            assertEquals(String.format("%f", engine.getParameter(parameter)), field.getText().toString());
        }
    }

    /**
     * Buttons are found by resource name, such as "hours4".
     */
    private static void click(SettingsActivity activity, String name) {
        activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
    }

    @Test
    public void aSavedStateIsLoadedBackAndAnUnsavedSlotChangesNothing() {
        SettingsActivity activity = open();
        AppThread engine = AppThread.getInstance();
        // Set before saving, so the slot holds these values.
        prefs.edit().putInt("Scale", 42).putBoolean("LightingEnabled", false).commit();
        String state = engine.getAppState();
        assertFalse(engine.isCameraStopped());

        activity.findViewById(R.id.save1).performClick();
        // Slot 1 is written as state.001 in the app's external files directory.
        assertTrue(new File(activity.getExternalFilesDir(null), "state.001").isFile());

        prefs.edit().putInt("Scale", 7).putBoolean("LightingEnabled", true).commit();
        engine.stopCamera();
        String changed = engine.getAppState();
        activity.findViewById(R.id.load2).performClick();
        assertEquals(7, prefs.getInt("Scale", -1));
        // Slot 2 was never saved, so loading it leaves both the preferences and the stopped camera
        // as they are.
        assertEquals(changed, engine.getAppState());

        activity.findViewById(R.id.load1).performClick();
        assertEquals(42, prefs.getInt("Scale", -1));
        assertFalse(prefs.getBoolean("LightingEnabled", true));
        // Loading slot 1 brings back the engine state and the preferences stored with it.
        assertEquals(state, engine.getAppState());
        assertEquals(0, engine.getParameter("TimeOffset.Hours"), 0);
    }

    @Test
    public void rateOpensTheStorePageOrElseTheWebPage() {
        // With checking on, starting an intent that no activity resolves throws, so the store
        // intent fails until a handler for it is registered.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.sybevia.earth3d");
        Uri store = Uri.parse("market://details?id=com.sybevia.earth3d");
        // At first only the web page has a handler, so the button has to fall back to it.
        handle(web, "browser");
        SettingsActivity activity = open();
        activity.findViewById(R.id.rate).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());

        handle(store, "store");
        // Once the store page resolves too, it is preferred.
        activity.findViewById(R.id.rate).performClick();
        assertEquals(store, shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Registers a fake activity under the given package that resolves ACTION_VIEW for this uri.
     */
    private void handle(Uri uri, String packageName) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), handler);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeNarrowsTheLogoAndTheSettings() {
        // In landscape, the logo and the settings panel are each set to a width of 500.
        SettingsActivity activity = open();
        assertEquals(500, activity.findViewById(R.id.logoImage).getLayoutParams().width);
        assertEquals(500, activity.findViewById(R.id.settingsView).getLayoutParams().width);
    }

    @Test
    public void portraitLeavesTheLayoutAlone() {
        SettingsActivity activity = open();
        // Only the landscape width of 500 is ruled out: the portrait widths come from the layout
        // as it stands.
        assertNotEquals(500, activity.findViewById(R.id.logoImage).getLayoutParams().width);
        assertNotEquals(500, activity.findViewById(R.id.settingsView).getLayoutParams().width);
    }
}
