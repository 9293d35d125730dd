package com.sybevia.earth3d;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import org.robolectric.shadows.ShadowLog;

/**
 * The app as the system starts it: the manifest's normal permissions are granted at install, and
 * this machine has no network, so analytics keeps its hits. Its log (tag GAv4) shows each hit.
 */
public class HostApplication extends EarthApplication {
    @Override
    public void onCreate() {
        // Granted before super.onCreate, which starts the analytics.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // No active network: hits stay queued and logged, so the tests can count them.
        shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        super.onCreate();
    }
}
