/*
 * Runs a single render thread that drives a native globe renderer loaded from the "earth" library,
 * and queues UI input for it. Other threads hand over surfaces per view ID through updateSurface,
 * pauseSurface and resumeSurface, and post typed events through postEvent. The run loop picks one
 * active view and passes its surface to setSurface. Once the globe is loaded it applies the stored
 * preferences a single time, then drains the event queue and renders frames. Preference changes
 * come back through onSharedPreferenceChanged as parameter events, so every native setter is
 * called on the render thread. The surface map, the chosen holder and the init flags are shared
 * under the instance lock.
 */
package com.sybevia.earth3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AppThread extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The library must be loaded before any of the native methods below are called, and a static
     * block runs it when the class is first used.
     */
    static
    {
        System.loadLibrary("earth");
    }

    /**
     * The type code set by each subclass is what processEvents switches on: 1 move, 2 rotate, 3
     * parameter, 4 gyroscope, 5 accelerometer.
     */
    public static class Event
    {
        public int type;
    }

    public static class MoveEvent extends Event
    {
        public float dx;
        public float dy;
        MoveEvent(float cx, float cy)
        {
            type = 1;
            dx = cx;
            dy = cy;
        }
    }

    /**
     * A finished rotate event calls rotateFinished and ignores angle; any other calls
     * rotate(angle).
     */
    public static class RotateEvent extends Event
    {
        public float angle;
        public boolean finished;
        RotateEvent(float c, boolean f)
        {
            type = 2;
            angle = c;
            finished = f;
        }
    }

    public static class ParameterEvent extends Event
    {
        public String name;
        float value;
        ParameterEvent(String n, float v)
        {
            type = 3;
            name = n;
            value = v;
        }
    }

    public static class GyroscopeEvent extends Event
    {
        public float angularX;
        public float angularY;
        public float angularZ;
        public float deltaTime;
        GyroscopeEvent(float gx, float gy, float gz, float dt)
        {
            type = 4;
            angularX = gx;
            angularY = gy;
            angularZ = gz;
            deltaTime = dt;
        }
    }

    public static class AccelerometerEvent extends Event
    {
        public float[] acceleration;
        public float[] gravity;
        public float time;
        /**
         * The caller's arrays are kept by reference and read only when the render thread drains
         * the queue.
         */
        AccelerometerEvent(float[] a, float[] g, float t)
        {
            type = 5;
            acceleration = a;
            gravity = g;
            time = t;
        }
    }

    /**
     * Filled by any thread through postEvent and emptied only by processEvents on the render
     * thread, so it needs a concurrent queue rather than the instance lock.
     */
    private final ConcurrentLinkedQueue<Event> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by view ID; an entry can exist with a null holder, for example after pauseSurface on a
     * view that never got a surface.
     */
    private final SparseArray<SurfaceState> surfaceStates = new SparseArray<>();
    private SurfaceHolder surfaceHolder = null;
    /**
     * Cleared by updateSurface to ask the run loop to choose a surface again, and set again by the
     * loop after setSurface; updateSurface polls it from another thread, hence volatile.
     */
    private volatile boolean initialized = false;
    /**
     * Zero means no view holds a surface; postEvent reads it from UI threads to drop input from
     * views that are not shown.
     */
    private volatile int activeId = 0;

    public native void setSurface(Surface surface, AssetManager mgr);
    public native void stopCamera();
    public native void renderOneFrame();
    public native void restoreAppState(String state);
    public native boolean isCameraStopped();
    public native boolean isEarthLoaded();
    public native String getAppState();
    public native float getParameter(String name);
    public native void setParameter(String name, float value);
    private native void accelerometerEvent(float[] acceleration, float[] gravity, float time);
    private native void gyroscopeEvent(float angularX, float angularY, float angularZ, float deltaTime);
    private native void rotate(float angle);
    private native void rotateFinished();
    private native void move(float x, float y);
    private native void handleEvents();
    private native void updateTimer();
    private native String[] getOgreLogMessages();

    private static class SurfaceState
    {
        public SurfaceHolder holder;
        public boolean rendering;

        SurfaceState(SurfaceHolder sh, boolean r)
        {
            holder = sh;
            rendering = r;
        }
    }

    private static AppThread instance = null;

    public static AppThread getInstance()
    {
        if(instance == null)
        {
            instance = new AppThread();
        }

        return instance;
    }

    protected AppThread()
    {
    }

    /**
     * Events are taken one at a time with poll, so events posted during the drain are handled in
     * the same call. A null result is skipped, and an unknown type code is dropped by the switch.
     */
    protected void processEvents()
    {
        while(!eventQueue.isEmpty())
        {
            Event event = eventQueue.poll();

            if (event == null)
                continue;

            switch (event.type)
            {
                case 1:
                    MoveEvent me = (MoveEvent)event;
                    move(me.dx, me.dy);
                    break;
                case 2:
                    RotateEvent re = (RotateEvent)event;
                    if(re.finished)
                        rotateFinished();
                    else
                        rotate(re.angle);
                    break;
                case 3:
                    ParameterEvent pe = (ParameterEvent)event;
                    setParameter(pe.name, pe.value);
                    break;
                case 4:
                    GyroscopeEvent ge = (GyroscopeEvent)event;
                    gyroscopeEvent(ge.angularX, ge.angularY, ge.angularZ, ge.deltaTime);
                    break;
                case 5:
                    AccelerometerEvent ae = (AccelerometerEvent)event;
                    accelerometerEvent(ae.acceleration, ae.gravity, ae.time);
                    break;
            }
        }
    }

    static final private String EARTH3D = "earth3d";
    static final private String LIGHTING_ENABLED = "LightingEnabled";
    static final private String LIGHTING_ENABLED_BY_DEFAULT = "LightingEnabledByDefault";
    static final private String LIGHTING_ALLOWED = "LightingAllowed";
    static final private String SCATTERING_ENABLED = "ScatteringEnabled";
    static final private String BUMP_ENABLED = "BumpEnabled";
    static final private String DETAILED_SUN = "DetailedSun";
    static final private String STARS_COUNT = "StarsCount";
    static final private String ROTATION_SPEED = "RotationSpeed";
    static final private String SCALE = "Scale";
    static final private String GYROFACTOR = "GyroFactor";
    static final private String USE_DEFAULT_SETTINGS = "UseDefaultSettings";

    /**
     * Set once the globe has loaded and applyPreferences has run, so the start-up preferences are
     * applied only once for the thread's lifetime.
     */
    private boolean settingsApplied = false;

    /**
     * Called by run with the instance lock held after each setSurface. With default settings on
     * (the default when the key is absent), the native quality values are copied into the stored
     * preferences; a float above 0.5 becomes true, so 1.0 gives true and 0.0 gives false. The
     * listener is unregistered around the commit so these writes are not echoed back as queued
     * events. Otherwise the stored values are pushed into the native side directly, since this
     * already runs on the render thread.
     */
    private void syncPreferences()
    {
        Context context = EarthApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(EARTH3D, Context.MODE_PRIVATE);
        boolean useDefaultSettings = prefs.getBoolean(USE_DEFAULT_SETTINGS, true);
        if(useDefaultSettings)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(LIGHTING_ALLOWED, getParameter(LIGHTING_ALLOWED) > 0.5);
            editor.putBoolean(SCATTERING_ENABLED, getParameter(SCATTERING_ENABLED) > 0.5);
            editor.putBoolean(BUMP_ENABLED, getParameter(BUMP_ENABLED) > 0.5);
            editor.putInt(STARS_COUNT, (int)getParameter(STARS_COUNT));
            editor.putBoolean(DETAILED_SUN, getParameter(DETAILED_SUN) > 0.5);
            editor.commit();
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        else
        {
            setParameter(LIGHTING_ALLOWED, prefs.getBoolean(LIGHTING_ALLOWED, true) ? 1 : 0);
            setParameter(SCATTERING_ENABLED, prefs.getBoolean(SCATTERING_ENABLED, false) ? 1 : 0);
            setParameter(BUMP_ENABLED, prefs.getBoolean(BUMP_ENABLED, true) ? 1 : 0);
            setParameter(STARS_COUNT, prefs.getInt(STARS_COUNT, 2));
            setParameter(DETAILED_SUN, prefs.getBoolean(DETAILED_SUN, true) ? 1 : 0);
        }
    }

    /**
     * Once the globe has loaded, it registers this object as the change listener and pushes
     * rotation speed, lighting, scale and gyro factor into the native side. A missing value
     * defaults to 50. When lighting has never been stored, the native default is saved first, so
     * the settings screen shows the value in use.
     */
    protected void applyPreferences()
    {
        Context context = EarthApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(EARTH3D, Context.MODE_PRIVATE);

        float lightingEnabledByDefault = getParameter(LIGHTING_ENABLED_BY_DEFAULT);
        boolean lightingEnabled = prefs.getBoolean(LIGHTING_ENABLED, lightingEnabledByDefault > 0.5);
        if(!prefs.contains(LIGHTING_ENABLED))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(LIGHTING_ENABLED, lightingEnabled);
            editor.commit();
        }
        context.getSharedPreferences(EARTH3D, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        setParameter(ROTATION_SPEED, prefs.getInt(ROTATION_SPEED, 50));
        setParameter(LIGHTING_ENABLED, lightingEnabled ? 1 : 0);
        setParameter(SCALE, prefs.getInt(SCALE, 50));
        setParameter(GYROFACTOR, prefs.getInt(GYROFACTOR, 50));
    }

    /**
     * Events from a view other than the active one are dropped, while view ID 0 always gets
     * through. For example, with activeId 3, an event from view 5 is discarded and one from view 3
     * or 0 is queued.
     */
    public void postEvent(Event event, int viewID)
    {
        if(activeId != viewID && viewID != 0) // it is inactive view
            return;

        eventQueue.add(event);
    }

    /**
     * This may run on a thread other than the render thread, so each change is queued as a
     * ParameterEvent under the current activeId, which passes the postEvent filter. Changes to
     * quality keys (lighting allowed, scattering, bump, detailed sun, stars) are ignored while
     * default settings are on, because syncPreferences owns them then.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        switch(key)
        {
            case LIGHTING_ENABLED:
                ParameterEvent pe = new ParameterEvent(LIGHTING_ENABLED, sharedPreferences.getBoolean(key, true) ? 1 : 0);
                postEvent(pe, activeId);
                break;

            case LIGHTING_ALLOWED:
                if(!sharedPreferences.getBoolean(USE_DEFAULT_SETTINGS, true))
                {
                    pe = new ParameterEvent(LIGHTING_ALLOWED, sharedPreferences.getBoolean(key, true) ? 1 : 0);
                    postEvent(pe, activeId);
                }
                break;

            case SCATTERING_ENABLED:
                if(!sharedPreferences.getBoolean(USE_DEFAULT_SETTINGS, true))
                {
                    pe = new ParameterEvent(SCATTERING_ENABLED, sharedPreferences.getBoolean(key, true) ? 1 : 0);
                    postEvent(pe, activeId);
                }
                break;

            case BUMP_ENABLED:
                if(!sharedPreferences.getBoolean(USE_DEFAULT_SETTINGS, true))
                {
                    pe = new ParameterEvent(BUMP_ENABLED, sharedPreferences.getBoolean(key, true) ? 1 : 0);
                    postEvent(pe, activeId);
                }
                break;

            case DETAILED_SUN:
                if(!sharedPreferences.getBoolean(USE_DEFAULT_SETTINGS, true))
                {
                    ParameterEvent ds = new ParameterEvent(DETAILED_SUN, sharedPreferences.getBoolean(key, true) ? 1 : 0);
                    postEvent(ds, activeId);
                }
                break;

            case STARS_COUNT:
                if(!sharedPreferences.getBoolean(USE_DEFAULT_SETTINGS, true))
                {
                    ParameterEvent sc = new ParameterEvent(STARS_COUNT, sharedPreferences.getInt(key, 2));
                    postEvent(sc, activeId);
                }
                break;

            case ROTATION_SPEED:
                ParameterEvent rs = new ParameterEvent(ROTATION_SPEED, sharedPreferences.getInt(key, 50));
                postEvent(rs, activeId);
                break;

            case SCALE:
                ParameterEvent sceEvent = new ParameterEvent(SCALE, sharedPreferences.getInt(key, 50));
                postEvent(sceEvent, activeId);
                break;

            case GYROFACTOR:
                ParameterEvent gfEvent = new ParameterEvent(GYROFACTOR, sharedPreferences.getInt(key, 50));
                postEvent(gfEvent, activeId);
                break;
        }
    }

    /**
     * Each message is followed by a newline, so ["a","b"] becomes "a\nb\n" and an empty array
     * gives "".
     */
    String getOgreLog()
    {
        String[] messages = getOgreLogMessages();
        StringBuilder builder = new StringBuilder();
        for (String ogreMessage : messages)
        {
            builder.append(ogreMessage);
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * A missing entry is created with no holder.
     */
    public void pauseSurface(int viewID)
    {
        synchronized (AppThread.this)
        {
            SurfaceState state = surfaceStates.get(viewID, new SurfaceState(null, false));
            state.rendering = false;
            surfaceStates.put(viewID, state);
        }
    }

    /**
     * The native updateTimer call is made under the lock before the view is marked as rendering
     * again, so the run loop cannot render this view before it.
     */
    public void resumeSurface(int viewID)
    {
        synchronized (AppThread.this)
        {
            updateTimer();
            SurfaceState state = surfaceStates.get(viewID, new SurfaceState(null, false));
            state.rendering = true;
            surfaceStates.put(viewID, state);
        }
    }

    /**
     * A holder is stored for the view, and a non-null one always clears initialized so the run
     * loop chooses a surface again.
     */
    public void updateSurface(SurfaceHolder holder, int viewID)
    {
        synchronized (AppThread.this)
        {
            Log.i("AppThread", "surfaceChanged(" + viewID + "): " + holder);

            SurfaceState state = surfaceStates.get(viewID, new SurfaceState(null, false));
            state.holder = holder;
            surfaceStates.put(viewID, state);
            // A null holder forces re-initialization only for the active view, so losing a
            // background surface does not.
            if(holder != null || viewID == activeId)
            {
                initialized = false;
            }
        }

        Log.i("AppThread", "surfaceChanged: 1");

        // With a null holder, the caller blocks, polling every 33 ms, until the run loop has
        // called setSurface again without that surface and set initialized. If the lost surface
        // belonged to an inactive view, initialized is normally still true and this returns at
        // once.
        while (holder == null && !initialized)
        {
            try
            {
                sleep(33);
            }
            catch (Exception ignored)
            {
            }
        }

        Log.i("AppThread", "surfaceChanged: 2");
    }

    @Override
    public void run()
    {
        // The loop never ends. Each pass first reinitializes if asked, then renders at most one
        // frame.
        boolean rendered = false;

        while (true)
        {
            rendered = false;
            long frameStartTime = System.currentTimeMillis();

            synchronized (AppThread.this)
            {
                if(!initialized)
                {
                    activeId = 0;

                    // SparseArray keeps its keys in ascending order, so scanning from the end
                    // picks the largest view ID that has a holder. For keys 2 and 7 both holding
                    // surfaces, view 7 becomes active.
                    for(int i = surfaceStates.size() - 1; i >= 0  && activeId == 0; --i)
                    {
                        SurfaceState state = surfaceStates.valueAt(i);
                        if(state.holder != null)
                        {
                            activeId = surfaceStates.keyAt(i);
                        }
                    }

                    surfaceHolder = activeId != 0 ? surfaceStates.get(activeId).holder : null;
                    Surface surface = surfaceHolder != null ? surfaceHolder.getSurface() : null;

                    long startTime = System.currentTimeMillis();
                    setSurface(surface, EarthApplication.getAppContext().getAssets());
                    long finishTime = System.currentTimeMillis();
                    initialized = true;

                    // Preferences are synced when a surface was attached or the globe is not
                    // loaded yet. A surface loss after loading skips the sync.
                    if(!isEarthLoaded() || surface != null)
                    {
                        syncPreferences();
                    }

                    // Integer division truncates, so an init of 1500 ms logs as 1 second.
                    Log.i("AppThread", "Init time: " + (finishTime - startTime)/1000 + " seconds.");
                }
            }

            // The lock is released between the two blocks, so updateSurface can clear initialized
            // in between; the rendering block then sees false and skips rendering until the next
            // pass.
            synchronized (AppThread.this)
            {
                if( initialized)
                {
                    if( !settingsApplied && isEarthLoaded() )
                    {
                        applyPreferences();
                        settingsApplied = true;
                        EarthApplication.reportLoadingTime();
                    }

                    // Rendering needs an active view with a holder whose state is marked rendering
                    // by resumeSurface. Queued events are applied before handleEvents and the
                    // frame, so input reaches the frame drawn in the same pass.
                    SurfaceState state = activeId != 0 && surfaceHolder != null ? surfaceStates.get(activeId) : null;
                    boolean canRender = state != null && state.rendering;

                    if(canRender)
                    {
                        processEvents();
                        handleEvents();
                        renderOneFrame();
                        rendered = true;
                    }
                }
            }

            // When nothing was drawn (paused, no surface, or not initialized), the thread waits
            // 100 ms before checking again.
            if(!rendered)
            {
                try
                {
                    sleep(100);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                continue;
            }

            long frameTime = System.currentTimeMillis() - frameStartTime;
            final long minFrameTime = 30;

            // Frames are spaced at least 30 ms apart; a frame that took 12 ms is followed by an 18
            // ms sleep, and one that took 40 ms gets none.
            if(frameTime < minFrameTime)
            {
                try
                {
                    sleep(minFrameTime - frameTime);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
