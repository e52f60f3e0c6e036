package android.app.wallpaper;

/**
 * Not part of the app. Robolectric 4.18.1's WallpaperManager shadow names this Android 16 type in
 * its methods, so on SDK 35 it fails to load without it; the shadow uses it on Android 16 only.
 */
public final class WallpaperDescription {
}
