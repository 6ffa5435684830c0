/*
 * Checks the page stack of MapHomeActivity through showPage, pushPage, popPage, popToPage and
 * removePage, and by which view sits first in the HomeContainer panel. The home page is the fixed
 * bottom entry: it cannot be pushed again or popped, and the top page's view takes its place in
 * the panel until popped. Back goes through ExitTest.back; with a page open it pops that page
 * instead of starting the exit prompt.
 */
package app.map.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The page stack of the map screen: pages open over the home page and back leads to it again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageStackTest {

    private MapHomeActivity home;
    private ViewGroup panel;

    @Before
    public void startApp() {
        home = AppLaunch.toMapScreen();
        panel = home.findViewById(R.id.HomeContainer);
    }

    @Test
    public void aPageOpensOverHomeAndBackReturnsToIt() {
        // The bus page lives in left_panel, apart from the stack shown in HomeContainer.
        assertSame(home.getHomePage(), panel.getChildAt(0));
        assertSame(home.getBusPage(), ((ViewGroup) home.findViewById(R.id.left_panel)).getChildAt(0));

        // The source button opens the search page on top of home.
        home.findViewById(R.id.sourceButton).performClick();
        assertEquals(R.id.SearchPanelContainer, home.getTopPageId());
        assertSame(home.getSearchPage(), panel.getChildAt(0));

        ExitTest.back(home);
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
        assertSame(home.getHomePage(), panel.getChildAt(0));
        assertFalse(home.containsPage(R.id.SearchPanelContainer));
        // No toast shows back closed the page rather than asking to exit.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void popToPageDismissesEveryPageAbove() {
        home.showPage(R.id.SearchPanelContainer);
        home.showPage(R.id.KeywordSearchContainer);
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());

        // popToPage returns true when the target is in the stack and drops every page above it,
        // here two.
        assertTrue(home.popToPage(R.id.HomePageContainer));
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
        assertFalse(home.containsPage(R.id.SearchPanelContainer));
        assertFalse(home.containsPage(R.id.KeywordSearchContainer));
        assertSame(home.getHomePage(), panel.getChildAt(0));
    }

    @Test
    public void theHomePageStaysAtTheBottom() {
        assertFalse(home.popPage());
        // Pushing home again and pushing MapContainer are both refused, leaving home on top.
        assertFalse(home.pushPage(R.id.HomePageContainer));
        assertFalse(home.pushPage(R.id.MapContainer));
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
        // popToPage to a page not in the stack returns false.
        assertFalse(home.popToPage(R.id.SearchPanelContainer));
    }

    @Test
    public void removingALowerPageKeepsTheTop() {
        home.showPage(R.id.SearchPanelContainer);
        home.showPage(R.id.KeywordSearchContainer);
        // A page below the top can be removed without touching the top; removing it again returns
        // false.
        assertTrue(home.removePage(R.id.SearchPanelContainer));
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        assertFalse(home.removePage(R.id.SearchPanelContainer));
    }
}
