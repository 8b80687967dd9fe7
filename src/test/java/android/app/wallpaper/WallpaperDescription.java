package android.app.wallpaper;

/**
 * Fills a host gap only: Robolectric's WallpaperManager shadow names this SDK 36 class, which the
 * SDK 35 runtime lacks.
 */
public class WallpaperDescription {
}
