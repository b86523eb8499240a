package gr.fenlavel.lola;

import android.app.Application;
import com.facebook.soloader.SoLoader;

/**
 * Test Application (named in robolectric.properties). Fresco.initialize() calls SoLoader.init(),
 * which under Robolectric dies on ApplicationInfo.nativeLibraryDir == null; test mode makes it a no-op.
 */
public class RobolectricApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.setInTestMode();
    }
}
