// Stand-in for a platform class that Robolectric 4.18.1's wallpaper shadow refers to and the SDK 35
// jar lacks; without it WallpaperManager cannot load on the host. Nothing in the app uses it.
package android.app.wallpaper;

public class WallpaperDescription {
}
