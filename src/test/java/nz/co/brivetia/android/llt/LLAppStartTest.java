package nz.co.brivetia.android.llt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start picks Login or Home and fills the menu from the stored user. */
@RunWith(RobolectricTestRunner.class)
public class LLAppStartTest {

    private LLAppDriver app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void newUserSeesLogin() throws Exception {
        app = new LLAppDriver().start();
        assertEquals("Log in", app.title());
        assertTrue(app.view("btn_signin").isShown());
    }

    @Test
    public void storedUserSeesHomeAndTheMenuOpensOnceWithTheirName() throws Exception {
        app = new LLAppDriver().loggedInAs(1, "Anna Walker", "unused-token").start();
        assertTrue(app.view("tab_picker").isShown());
        assertEquals("Anna Walker", ((TextView) app.view("local_user_name")).getText().toString());
        // First run after login: the menu opens once, a second after the start.
        assertTrue(app.view("slidingmenu_item_home").isShown());
        app.controller.pause().stop().destroy();
        app.start();
        assertFalse(app.view("slidingmenu_item_home").isShown());
        assertTrue(app.screenTexts().contains("Near me now"));
    }
}
