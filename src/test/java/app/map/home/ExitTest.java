/*
 * Drives the back key on the map screen reached through AppLaunch and checks the exit prompt by
 * its toast text, the toast count and isFinishing. back sends a whole key press and is reused by
 * PageStackTest.
 */
package app.map.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Back on the home page asks once; a second back within 2 s closes the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {

    static void back(MapHomeActivity home) {
        // A whole press, down then up, as a device would send it.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void secondBackWithinTwoSecondsCloses() {
        MapHomeActivity home = AppLaunch.toMapScreen();
        back(home);
        // The first press only shows the confirm toast and leaves the activity running.
        assertEquals(home.getString(R.string.check_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backAfterTwoSecondsAsksAgain() throws InterruptedException {
        MapHomeActivity home = AppLaunch.toMapScreen();
        back(home);
        // The wait is real time, not idled looper time; after 2000 ms the second press counts as a
        // new first press, shown by a second toast.
        Thread.sleep(2000);
        back(home);
        assertFalse(home.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
