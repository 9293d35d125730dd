package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its method signatures,
 * and SDK 35 has none: without it, WallpaperManager cannot be shadowed at all. Nothing calls it.
 */
public final class WallpaperDescription {
}
