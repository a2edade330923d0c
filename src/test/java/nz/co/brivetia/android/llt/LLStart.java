package nz.co.brivetia.android.llt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): launches LLMainActivity under Robolectric against the API server
 * stand-in, runs the user's steps (-Dsteps="type:edit_email=a@b.c;click:btn_signin;..."), then
 * prints the screen's title and visible texts and writes a PNG of it (-Dshot, default
 * target/screen.png). Steps: type:ID=TEXT, click:ID, row:ID=N (or
 * row:ID=N/CHILD to tap a view in row N), action:ID (editor action), menu:ID
 * (options menu item), back, restart (closes the app and starts it again), dialog:ok (positive
 * button of the dialog showing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LLStart {

    @Test
    public void start() throws Exception {
        LLAppDriver app = new LLAppDriver();
        System.out.println("API server: " + app.server.getBaseUrl());
        app.start();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            String arg = kv.length > 1 ? kv[1] : "";
            String[] ab = arg.split("=", 2);
            System.out.println("> " + step);
            switch (kv[0]) {
                case "type": app.type(ab[0], ab[1]); break;
                case "click": app.click(arg); break;
                case "row": {
                    String[] nc = ab[1].split("/", 2);
                    app.row(ab[0], Integer.parseInt(nc[0]), nc.length > 1 ? nc[1] : null);
                    break;
                }
                case "action": app.editorAction(arg, android.view.inputmethod.EditorInfo.IME_ACTION_DONE); break;
                case "menu":
                    org.robolectric.Shadows.shadowOf(app.activity).clickMenuItem(app.activity.getResourceId("id/" + arg));
                    app.waitIdle();
                    break;
                case "back": app.back(); break;
                case "restart":
                    app.controller.pause().stop().destroy();
                    app.start();
                    break;
                case "dialog":
                    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    if (d instanceof android.app.AlertDialog) {
                        ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                    } else if (d != null) {
                        d.dismiss();
                    }
                    app.waitIdle();
                    break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
        }
        System.out.println("Title: " + app.title());
        for (String t : app.screenTexts()) {
            System.out.println("  " + t);
        }
        String dialog = app.dialogText();
        if (dialog != null) System.out.println("Dialog: " + dialog);
        String shot = System.getProperty("shot", "target/screen.png");
        app.screenshot(shot);
        System.out.println("Screen written to " + shot);
        app.stop();
    }
}
