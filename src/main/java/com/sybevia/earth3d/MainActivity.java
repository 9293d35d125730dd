/*
 * A launcher activity that finishes right away. It opens SettingsActivity if this app's wallpaper
 * is active, and otherwise the system live wallpaper picker with EarthWallpaper preselected.
 */
package com.sybevia.earth3d;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent i;
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		WallpaperInfo wp = wallpaperManager.getWallpaperInfo();

		// getWallpaperInfo gives null for a static wallpaper, which sends that case to the picker.
		if (wp != null && wp.getPackageName().equals(getPackageName())) {
			i = new Intent(this, SettingsActivity.class);
		}
		else {
			i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this,
					EarthWallpaper.class));
		}
		startActivity(i);

		finish();
		super.onCreate(savedInstanceState);
	}
}
