package nz.co.brivetia.android.llt;

import android.app.Application;
import android.util.Log;

import com.seltavia.android.net.ImageLoader;

import nz.co.brivetia.android.llt.location.LLLocationManager;

/**
 * Sets up the app-wide singletons the first screen needs: local settings, location and the image
 * caches.
 */
public class LLApplication extends Application {
    private static final String TAG = LLApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        LLLocalSettingsManager.init(this);
        LLLocationManager.init(this);
        ImageLoader.initImageCaches(this);
    }
}
