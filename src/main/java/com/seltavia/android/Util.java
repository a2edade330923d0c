/*
 * Static helpers used by the net and ui classes. They cover a debug-build check, a main-thread
 * assertion, network and version queries, a reflective lookup of the app's declare-styleable
 * arrays that the custom views use to read their XML attributes, and a builder that gives an image
 * view a darkened pressed state. No state is kept between calls; each helper works only from its
 * arguments and the platform.
 */
package com.seltavia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class Util {

    private static final String TAG = Util.class.getSimpleName();

    /**
     * True when the app was built debuggable (the manifest's android:debuggable flag).
     */
    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void checkUIThread() {
        // Compares the main looper's thread object with the current thread, so this check works
        // even before any view exists.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("not on the UI thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, so that case is treated as offline rather than risking
        // a NullPointerException.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The package's version name and code, e.g. "Version 1.0 (1)"; empty when the package is
     * not found.
     */
    public static String getVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package with versionName "2.3" and versionCode 17 gives "Version 2.3 (17)"; a null
            // versionName prints as "null".
            return "Version " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionInfo - package not found", e);
            return "";
        }
    }

    /**
     * Loads the nested class R$styleable under the context's package name and linearly scans its
     * public fields for one named exactly name. A missing class, a missing field or a failed cast
     * all return null, the same as not found, so every caller must null-check.
     */
    public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        try {
            String packageName = context.getPackageName();
            Class<?> styleable = Class.forName(packageName + ".R$styleable");
            Field[] fields = styleable.getFields();
            for (Field field : fields) {
                if (field.getName().equals(name)) {
                    // Styleable arrays are static fields, so no instance is passed to get.
                    return (int[]) field.get(null);
                }
            }

            return null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Precondition: the view's current drawable must be a BitmapDrawable, or the cast throws
     * ClassCastException; a darkened copy of the same size is drawn into a new ARGB_8888 bitmap.
     */
    public static void setPressedStateToImageView(ImageView view) {
        Bitmap srcBmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap grayedBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grayedBmp);
        Paint paint = new Paint();
        // LightingColorFilter multiplies each RGB channel by the matching GRAY channel (0x88 of
        // 0xFF) and adds 1. A red value of 200 becomes 200*136/255 = 106, plus 1 = 107, so the
        // pressed copy is about half as bright.
        ColorFilter filter = new LightingColorFilter(Color.GRAY, 1);
        paint.setColorFilter(filter);
        c.drawBitmap(srcBmp, 0, 0, paint);

        // Order matters: a StateListDrawable picks the first matching entry and the empty state
        // set matches every state, so the pressed entry must be added before the default one.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed}, new BitmapDrawable(Resources.getSystem(), grayedBmp));
        drawable.addState(new int[] {}, view.getDrawable());

        view.setImageDrawable(drawable);
    }
}
