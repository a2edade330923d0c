package nz.co.brivetia.android.llt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

/**
 * Drives the app as a user would under Robolectric: starts the API server stand-in on a free port,
 * points the app's API base URL setting at it, launches LLMainActivity and then taps, types and
 * reads what the screen shows, waiting for the app's background requests to come back.
 */
public class LLAppDriver {

    public final ApiServer server;
    public ActivityController<LLMainActivity> controller;
    public LLMainActivity activity;

    public LLAppDriver() throws Exception {
        // The app's singletons are static and outlive one test's Application: build them anew, as
        // a fresh process would.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        resetStatic(LLLocalSettingsManager.class, "mInstance");
        resetStatic(nz.co.brivetia.android.llt.location.LLLocationManager.class, "mInstance");
        resetStatic(com.seltavia.android.net.ImageLoader.class, "mImageCache");
        LLLocalSettingsManager.init(app);
        nz.co.brivetia.android.llt.location.LLLocationManager.init(app);
        com.seltavia.android.net.ImageLoader.initImageCaches(app);
        server = ApiServer.start(0);
        LLLocalSettingsManager.sharedManager().setApiBaseUrl(server.getBaseUrl());
    }

    /** Logs the user in through the API, as a former session would have left it stored. */
    public LLAppDriver loggedInAs(long userId, String name, String token) {
        LLLocalSettingsManager.sharedManager().setAuthToken(token);
        LLLocalSettingsManager.sharedManager().setUserInfo(userId, name, null);
        return this;
    }

    private static void resetStatic(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public LLAppDriver start() {
        controller = Robolectric.buildActivity(LLMainActivity.class).setup();
        activity = controller.get();
        waitIdle();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Runs the main looper until the app's background work (requests, images) has settled: the
     * looper stays quiet and no loading dialog shows.
     */
    public void waitIdle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 6) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            java.util.concurrent.ThreadPoolExecutor requests =
                    (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = runStartedServices()
                    || !shadowOf(Looper.getMainLooper()).isIdle()
                    || requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()
                    || (dialog instanceof android.app.ProgressDialog && dialog.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs each service the app started, as a device would (Robolectric only records them); true
     * while one is still at work.
     */
    @SuppressWarnings("unchecked")
    private boolean runStartedServices() {
        android.content.Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
                mServices.add(Robolectric.buildService(c, intent).create().startCommand(0, mServices.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (android.app.Service service : mServices) {
            if (!shadowOf(service).isStoppedBySelf()) return true;
        }
        return false;
    }

    private final List<android.app.Service> mServices = new ArrayList<android.app.Service>();

    /** Runs the main looper until cond holds: a chain of requests may outlast one waitIdle. */
    public void until(java.util.function.BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); waitIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** Signs in on the Login screen as a user would and waits for Home. */
    public LLAppDriver signIn(String email, String password) {
        type("edit_email", email).type("edit_password", password).click("btn_signin");
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("HOME") != null
                && activity.getSupportFragmentManager().findFragmentByTag("HOME").isVisible());
        return this;
    }

    /** Drags the list down from its top and lets go, as a user pulls to refresh. */
    public void pullToRefresh(String listIdName) {
        View list = view(listIdName);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 20) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 620, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
        waitIdle();
    }

    public View view(String idName) {
        int id = activity.getResourceId("id/" + idName);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view id/" + idName + " on screen");
        }
        return v;
    }

    public LLAppDriver click(String idName) {
        View v = view(idName);
        v.performClick();
        waitIdle();
        return this;
    }

    public LLAppDriver type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        return this;
    }

    public LLAppDriver editorAction(String idName, int action) {
        ((EditText) view(idName)).onEditorAction(action);
        waitIdle();
        return this;
    }

    /**
     * Taps row n of the list view with the given id as a finger does: the row's child view of that
     * id, else the row's own click where it has one, else the list's item click.
     */
    public LLAppDriver row(String idName, int n, String childIdName) {
        View v = view(idName);
        AdapterView<?> list = v instanceof AdapterView ? (AdapterView<?>) v : findAdapterView(v);
        int pos = n + (list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0);
        View row = list.getAdapter().getView(pos, null, list);
        if (childIdName != null) {
            row.findViewById(activity.getResourceId("id/" + childIdName)).performClick();
        } else if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        }
        waitIdle();
        return this;
    }

    private AdapterView<?> findAdapterView(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdapterView<?> a = findAdapterView(g.getChildAt(i));
                if (a != null) return a;
            }
        }
        return null;
    }

    public LLAppDriver back() {
        activity.onBackPressed();
        waitIdle();
        return this;
    }

    /** The message of the dialog now showing, or null. */
    public String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        List<String> texts = new ArrayList<String>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    public String title() {
        return ((TextView) view("title")).getText().toString();
    }

    /** Every text that a shown TextView of the screen holds, in layout order. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.findViewById(activity.getResourceId("id/main")), texts);
        return texts;
    }

    public static void collectTexts(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    /** Writes a PNG of the whole window. */
    public void screenshot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        new java.io.File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
