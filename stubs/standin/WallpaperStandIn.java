package standin;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

/**
 * Stand-in for the device's wallpaper service, test side only: a Robolectric shadow of
 * WallpaperManager that a test names in @Config(shadows = ...). Robolectric 4.18.1's own shadow
 * can't load on SDK 35 (it refers to android.app.wallpaper.WallpaperDescription, which SDK 35
 * lacks) and gives no drawable back. setStream decodes the image it is sent and keeps it as this
 * manager's wallpaper; getDrawable returns it (null while none is set).
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn {
    private Bitmap wallpaper;

    @Implementation
    protected int setStream(InputStream stream) {
        wallpaper = BitmapFactory.decodeStream(stream);
        return wallpaper == null ? 0 : 1;
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }
}
