/*
 * Drives the wallpaper engine with touch and motion sensor input as the system would, and reads
 * the results from the render thread's state text, its parameters and the "earth3d" preferences.
 * Each test starts a fresh simulated process, shows an engine on a fake surface and, for the touch
 * tests, waits for the loading-time hit before it sends input. The render thread handles events on
 * its own schedule, so checks either wait on a condition or first call drain, which waits for a
 * marker parameter posted after the events. Sensor tests register a single fake sensor and send
 * readings with chosen timestamps, so that the integrated tilt can be worked out in advance.
 */
package com.sybevia.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** Touch and motion sensors, through the wallpaper's engine as Android drives it. */
@RunWith(RobolectricTestRunner.class)
public class EarthEngineTest {
    /**
     * The same preferences file the app reads, written directly to stand in for the settings
     * screen.
     */
    private SharedPreferences prefs;
    private EarthWallpaper service;
    /**
     * Down time of the current gesture: each event's time is this plus an offset, so the gaps
     * between events are exact.
     */
    private long down;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("earth3d", Context.MODE_PRIVATE);
        service = Host.service();
    }

    private static AppThread engine3d() {
        return AppThread.getInstance();
    }

    /** Lets the render thread drain what was posted so far: a parameter posted last gets through. */
    private static void drain(int marker) {
        engine3d().postEvent(new AppThread.ParameterEvent("Marker", marker), 0);
        // Each call needs a marker the test has not used before, or the wait passes at once; the
        // tests use 1 to 5.
        Host.await("events processed", () -> engine3d().getParameter("Marker") == marker);
    }

    /**
     * A single finger at y=500 and the given x.
     */
    private void touch(WallpaperService.Engine engine, long time, int action, float x) {
        engine.onTouchEvent(MotionEvent.obtain(down, down + time, action, x, 500, 0));
    }

    /**
     * Two fingers at y=500, span apart and centred on x=1000: a span of 400 puts them at 800 and
     * 1200.
     */
    private void pinch(WallpaperService.Engine engine, long time, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 1000 + (i == 0 ? -span : span) / 2;
            coords[i].y = 500;
        }
        engine.onTouchEvent(MotionEvent.obtain(down, down + time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * A pinch over 210 ms: the first finger goes down at 800, which is where pointer 0 sits for
     * span 400, and the span grows by 200 four times, from 400 to 1200, before both fingers lift.
     */
    private void pinchOut(WallpaperService.Engine engine) {
        down = SystemClock.uptimeMillis();
        touch(engine, 0, MotionEvent.ACTION_DOWN, 800);
        // The pointer index 1 shifted into the action marks the second finger as the one going
        // down.
        pinch(engine, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400);
        for (int i = 1; i <= 4; i++) {
            pinch(engine, 10 + 20 * i, MotionEvent.ACTION_MOVE, 400 + 200 * i);
        }
        pinch(engine, 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1200);
        touch(engine, 210, MotionEvent.ACTION_UP, 400);
    }

    @Test
    public void scrollFlingDoubleTapAndPinchReachTheEngine() {
        // The loading-time hit is the sign that loading has ended and the preferences have been
        // applied.
        WallpaperService.Engine engine = Host.engine(service);
        SurfaceHolder holder = Host.show(service, engine);
        Host.await("preferences applied", () -> Host.hits("LoadingTime") == 1);
        // Kept so that the camera changes made below can be undone at the end.
        String found = engine3d().getAppState();
        assertFalse(engine3d().isCameraStopped());
        float x = Host.state("offset", 0);
        float angle = Host.state("angle", 0);

        // Scroll: a rotate and a move event reach the camera.
        down = SystemClock.uptimeMillis();
        // A 200-pixel drag from x=600 to 400 is expected to add 200 to both the offset and the
        // angle while the rotation flag is 1.
        touch(engine, 0, MotionEvent.ACTION_DOWN, 600);
        touch(engine, 20, MotionEvent.ACTION_MOVE, 400);
        Host.await("scroll applied", () -> Host.state("offset", 0) == x + 200);
        assertEquals(angle + 200, Host.state("angle", 0), 0.001);
        assertEquals(1, Host.state("rotating", 0), 0);
        // Fling: the rotation ends.
        touch(engine, 40, MotionEvent.ACTION_MOVE, 200);
        // The release follows 200 px in 20 ms and then 100 px in 10 ms, fast enough to count as a
        // fling.
        touch(engine, 50, MotionEvent.ACTION_UP, 100);
        Host.await("rotation finished", () -> Host.state("rotating", 0) == 0);

        // A pinch while the camera moves leaves the scale alone.
        pinchOut(engine);
        // Preferences start empty, so any Scale written by the pinch would show here.
        assertFalse(prefs.contains("Scale"));

        // Double tap stops the camera.
        down = SystemClock.uptimeMillis() + 1000;
        touch(engine, 0, MotionEvent.ACTION_DOWN, 300);
        touch(engine, 50, MotionEvent.ACTION_UP, 300);
        down += 150;
        touch(engine, 0, MotionEvent.ACTION_DOWN, 300);
        touch(engine, 50, MotionEvent.ACTION_UP, 300);
        assertTrue(engine3d().isCameraStopped());

        // Now a pinch changes the stored scale, kept within 1..100, and the engine follows it.
        pinchOut(engine);
        // Growing the span threefold pushes the stored scale to its upper bound.
        assertEquals(100, prefs.getInt("Scale", -1));
        // The stored value reaches the engine on the render thread, hence the wait.
        Host.await("scale reaches the engine", () -> engine3d().getParameter("Scale") == 100);

        engine3d().restoreAppState(found);
        Host.hide(engine, holder);
    }

    @Test
    public void theTogglesFollowThePreferencesLive() {
        WallpaperService.Engine engine = Host.engine(service);
        SurfaceHolder holder = Host.show(service, engine);
        Host.await("preferences applied", () -> Host.hits("LoadingTime") == 1);
        // commit writes before it returns, so the toggles are off before the touches below.
        prefs.edit().putBoolean("UseOffsets", false).putBoolean("FollowTouches", false).commit();
        String state = engine3d().getAppState();

        down = SystemClock.uptimeMillis();
        touch(engine, 0, MotionEvent.ACTION_DOWN, 600);
        touch(engine, 20, MotionEvent.ACTION_MOVE, 400);
        // Without the drain the comparison could run before the touches were handled.
        drain(1);
        // Everything from "frames=" to the end of that line is cut, because the frame count keeps
        // changing while frames are drawn.
        assertEquals(state.replaceAll("frames=.*", ""), engine3d().getAppState().replaceAll("frames=.*", ""));

        prefs.edit().putBoolean("UseOffsets", true).putBoolean("FollowTouches", true).commit();
        touch(engine, 40, MotionEvent.ACTION_MOVE, 200);
        drain(2);
        // With both toggles back on, the next move of the same drag starts a rotation.
        assertEquals(1, Host.state("rotating", 0), 0);
        touch(engine, 50, MotionEvent.ACTION_UP, 200);
        Host.hide(engine, holder);
    }

    private SensorManager sensors;
    private WallpaperService.Engine sensorEngine;
    private SurfaceHolder sensorHolder;

    /** Shows an engine on a device with only this sensor, unsmoothed; the listener it registered. */
    private SensorEventListener listenTo(Sensor sensor) {
        // A single sensor and unsmoothed readings make each change in tilt a plain product of
        // reading and interval.
        prefs.edit().putBoolean("SmoothGyro", false).commit();
        sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the engine is shown, so it is the only one there when the
        // engine registers.
        shadowOf(sensors).addSensor(sensor);
        sensorEngine = Host.engine(service);
        sensorHolder = Host.show(service, sensorEngine);
        // The first listener on the shadow manager is taken as the engine's, and the check
        // confirms that it is on this sensor.
        SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
        assertTrue(shadowOf(sensors).hasListener(listener, sensor));
        return listener;
    }

    /**
     * Event timestamps are in nanoseconds: 1000 ms becomes 1,000,000,000.
     */
    private static void read(SensorEventListener listener, Sensor sensor, long millis, float... values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(millis * 1000000L).setValues(values).build());
    }

    @Test
    public void gyroscopeReadingsAreTurnedForTheDisplayAndSmoothedWhenAsked() {
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        SensorEventListener listener = listenTo(gyro);
        // The rotation, set after the engine is shown, applies to the readings that follow.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        float[] tilt = {Host.state("tilt", 0), Host.state("tilt", 1), Host.state("tilt", 2)};

        // Before the accuracy is known, readings are ignored.
        read(listener, gyro, 1000, 1, 2, 3);
        read(listener, gyro, 1020, 1, 2, 3);
        listener.onAccuracyChanged(gyro, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Of the two readings, the one at 2000 ms only sets the time base, so one 20 ms step is
        // integrated: x turns into -2 and 2 × 0.02 = 0.04 comes off tilt x.
        read(listener, gyro, 2000, 1, 2, 3);
        read(listener, gyro, 2020, 1, 2, 3);
        drain(3);
        // ROTATION_90 turns (x, y) into (-y, x); 20 ms between the readings.
        assertEquals(tilt[0] - 2 * 0.02f, Host.state("tilt", 0), 1e-4);
        assertEquals(tilt[1] + 1 * 0.02f, Host.state("tilt", 1), 1e-4);
        assertEquals(tilt[2] + 3 * 0.02f, Host.state("tilt", 2), 1e-4);

        // Smoothed, a reading of zero still carries most of the previous one.
        prefs.edit().putBoolean("SmoothGyro", true).commit();
        // The increment over these 20 ms must come to more than 0.02, an effective rate above 1,
        // although the reading is 0.
        read(listener, gyro, 2040, 0, 0, 0);
        drain(4);
        assertTrue(Host.state("tilt", 2) > tilt[2] + 3 * 0.02f + 0.02f);

        sensorEngine.onVisibilityChanged(false);
        // Hiding the engine unregisters its listener.
        assertFalse(shadowOf(sensors).hasListener(listener));
        sensorEngine.onSurfaceDestroyed(sensorHolder);
    }

    @Test
    public void withoutAGyroscopeTheAccelerometerIsUsed() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorEventListener listener = listenTo(accelerometer);
        float x = Host.state("tilt", 0);

        // Medium accuracy is enough for readings to be taken.
        listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        read(listener, accelerometer, 1000, 1, 0, 9);
        read(listener, accelerometer, 1020, 2, 0, 9);
        drain(5);
        // Unlike the gyroscope's integration over 20 ms, the expected change equals the last x
        // reading, 2.
        assertEquals(x + 2, Host.state("tilt", 0), 1e-4);
        Host.hide(sensorEngine, sensorHolder);
    }
}
