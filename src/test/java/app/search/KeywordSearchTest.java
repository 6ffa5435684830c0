/*
 * Tests the keyword search page on top of SearchTestBase, which starts the app against a local
 * server before each test. Each test opens the page with btn_nearby, searches by the second
 * button, the Enter key or a category button, then awaits the result list or a toast; queries
 * finish on background threads, so waitFor and awaitList poll the main looper.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.map.home.R;

import com.mirora.poi.PoiItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The search button opens the keyword page; a typed name, the IME key or a category searches the city. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeywordSearchTest extends SearchTestBase {

    @Test
    public void typedNameShowsTheMatchingPlacesOfTheCity() throws Exception {
        click(R.id.btn_nearby);
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        assertTrue(home.findViewById(R.id.keyword_layout).isShown());
        Button second = home.findViewById(R.id.btn2);
        // btn2's label follows the box: cancel while it is empty, go once text is typed.
        assertEquals(home.getString(R.string.search_cancel), second.getText().toString());

        box().setText("灵隐");
        assertEquals(home.getString(R.string.search_go), second.getText().toString());
        click(R.id.btn2);
        // awaitList waits until the list container is on top and shown, then returns the collect
        // page's items.
        List<PoiItem> items = awaitList();
        assertEquals(1, items.size());
        assertEquals("灵隐寺", rowText(0, R.id.name));
    }

    @Test
    public void categoryButtonSearchesItsLabel() throws Exception {
        click(R.id.btn_nearby);
        View hotels = home.findViewById(R.id.category_2);
        // The category click both fills the box with its label and starts the search, so no button
        // press follows.
        hotels.performClick();
        assertEquals("酒店", box().getText().toString());
        List<PoiItem> items = awaitList();
        assertEquals(4, items.size());
        for (PoiItem item : items) {
            assertEquals("酒店", item.getCategory());
        }
    }

    @Test
    public void imeSearchKeySearches() throws Exception {
        click(R.id.btn_nearby);
        box().setText("楼外楼");
        // Only the ACTION_DOWN of Enter is dispatched; that alone starts the search.
        box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("楼外楼", awaitList().get(0).name);
    }

    @Test
    public void aSearchWithoutMatchSaysNothingWasFound() throws Exception {
        click(R.id.btn_nearby);
        search("不存在的地方");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.failed_search), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
    }

    @Test
    public void blankBoxAsksForAKeywordAndEmptyBoxCancels() throws Exception {
        click(R.id.btn_nearby);
        search("  ");
        // Checked without waiting, so whitespace-only text is refused during the click itself.
        assertEquals(home.getString(R.string.error_empty_text), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        box().setText("");
        // Enter on an empty box leaves the page as it is, while btn2, labelled cancel when the box
        // is empty, goes back to the home page.
        box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(R.id.KeywordSearchContainer, home.getTopPageId());
        click(R.id.btn2);
        assertEquals(R.id.HomePageContainer, home.getTopPageId());
    }
}
