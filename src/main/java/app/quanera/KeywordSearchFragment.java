/*
 * Drives the search page: an edit box whose meaning depends on a mode derived from the caller's
 * source, a grid of ten preset categories, and buttons for picking places. Submitted text is
 * dispatched by mode to a place search, a place slot on the around page, a nearby search or a bus
 * search. Each search opens a progress dialog and starts a worker runnable that posts its result
 * back to handleMessage, which routes it by object type and category to the list, settings or
 * overlay page. configure must run before the page is entered, because onEnter and every submit
 * read mode, source and provider.
 */
package app.quanera;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import app.map.home.MapHomeActivity;
import app.model.PlaceQuery;

import com.mirora.busline.BuslineQuery;
import com.mirora.busline.BuslineResult;
import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;
import com.mirora.poi.SyncSession.Snapshot;

/** 搜索页面 */
public class KeywordSearchFragment extends BaseFragment implements OnClickListener {
    
    public static final int SORT_NONE = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_DISTANCE = 2;
    public static final int SORT_PRICE = 3;
    public static final int SORT_RATING = 4;
    /**
     * Mode values equal the sources 0, 3 and 4 that configure maps to them; every other source,
     * such as 1 or 2, becomes MODE_LIST.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_LIST = 1;
    public static final int MODE_NEARBY = 3;
    public static final int MODE_ROUTE = 4;
    
    public interface ResultCallback {
        void onResult(PoiItem item, Message msg);
    }
    
    /**
     * Set by configure and executed on a worker thread by ResultLoadRunnable; it must be non-null
     * before any keyword or category search.
     */
    SyncSession provider;
    private String keyword;
    private int mode;
    private int source;
    
    private View hintContainer;
    private TextView hintText;
    private LinearLayout suggestLayout;
    private LinearLayout categoryLayout;
    private LinearLayout modeLayout;
    private Button clearButton;
    private Button sendButton;
    /**
     * Fixes the number of category slots: the three arrays below, both id arrays and the
     * keyword_category string array need at least this many entries.
     */
    private int itemCount = 10;
    private ImageView[] categoryIcons = new ImageView[itemCount];
    private View[] categoryItems = new View[itemCount];
    private TextView[] categoryLabels = new TextView[itemCount];
    
    private int[] categoryIconIds = {
        R.drawable.ic_keyword_restuarant,
        R.drawable.ic_keyword_hotel,
        R.drawable.ic_keyword_market,
        R.drawable.ic_keyword_park,
        R.drawable.ic_keyword_gas,
        R.drawable.ic_keyword_bank,
        R.drawable.ic_keyword_mall,
        R.drawable.ic_keyword_hospital,
        R.drawable.ic_keyword_cinema,
        R.drawable.ic_keyword_more
    };
    
    /**
     * Paired by index with categoryIconIds, so the order of the two arrays decides which icon
     * lands in which slot.
     */
    private int[] categoryViewIds = {
        R.id.category_1,
        R.id.category_2,
        R.id.category_3,
        R.id.category_4,
        R.id.category_5,
        R.id.category_7,
        R.id.category_8,
        R.id.category_9,
        R.id.category_10,
        R.id.category_11
    };
    
    public KeywordSearchFragment(MapHomeActivity activity) {
        super(activity);
    }
    
    @Override
    public void setup(Bundle bundle) {
        super.setup(bundle);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.keyword_fragment, container, false);
        initViews();
        bindListeners();
        return view;
    }
    
    @Override
    public void suspend() {
        super.suspend();
        // Clears the box on suspend so the next entry starts from empty text.
        searchEdit.setText("");
    }
    
    @Override
    public void onEnter() {
        super.onEnter();
        backButton.setVisibility(View.GONE);
        searchEdit.setVisibility(View.VISIBLE);
        // The editor and touch listeners replace any earlier ones, but text watchers accumulate,
        // which is why onLeave removes this one.
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnTouchListener(touchListener);
        secondButton.setVisibility(View.VISIBLE);
        // Sets go or cancel from the current text, because the watcher only reacts to later
        // changes.
        updateConfirmLabel();
        secondButton.setOnClickListener(this);
        
        if (resumed) {
            activity.addOverlayView(searchEdit);
            searchEdit.requestFocus();
        }
        
        switch (mode) {
            case MODE_DEFAULT:
                suggestLayout.setVisibility(View.VISIBLE);
                categoryLayout.setVisibility(View.VISIBLE);
                showHint(true);
                modeLayout.setVisibility(View.GONE);
                searchEdit.setHint(getString(R.string.search_edittext_hint));
                break;
            case MODE_LIST:
                suggestLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                hintContainer.setVisibility(View.GONE);
                modeLayout.setVisibility(View.VISIBLE);
                // Only sources 2 and 1 change the hint here; any other list source keeps the hint
                // left from before.
                if (source == 2) {
                    searchEdit.setHint(getString(R.string.add_poi_edit_hint));
                } else if (source == 1) {
                    searchEdit.setHint(getString(R.string.add_poi_edit_hint_2));
                }
                break;
            case MODE_NEARBY:
                suggestLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                hintContainer.setVisibility(View.GONE);
                modeLayout.setVisibility(View.GONE);
                searchEdit.setHint(getString(R.string.search_nearby_edit_hint));
                break;
            case MODE_ROUTE:
                suggestLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                hintContainer.setVisibility(View.GONE);
                modeLayout.setVisibility(View.GONE);
                searchEdit.setHint(getString(R.string.search_route_edit_hint));
                break;
            default:
                break;
        }
    }
    
    /**
     * With a non-empty keyword, formats it into the search_hint string, colors its first two
     * characters, picks the prefix label from fadeOut (more_results when true, hot_keywords
     * otherwise) and shows the container. With an empty or null keyword the container is hidden.
     */
    private void showHint(boolean fadeOut) {
        if (!TextUtils.isEmpty(keyword)) {
            String hint = getString(R.string.search_hint, new Object[] { keyword });
            SpannableStringBuilder builder = new SpannableStringBuilder(hint);
            int highlightColor = activity.getResources().getColor(R.color.majorColor);
            // The span from 0 to 2 needs the formatted hint to be at least two characters long;
            // EXCLUSIVE_INCLUSIVE extends the color to text inserted at its end.
            builder.setSpan(new ForegroundColorSpan(highlightColor), 0, 2,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView prefixText = (TextView) view.findViewById(R.id.hint_text);
            prefixText.setText(fadeOut ? R.string.more_results : R.string.hot_keywords);
            prefixText.setVisibility(View.VISIBLE);
            // Caps the hint at the width left beside the prefix, which is set first so its
            // measured width matches what is shown: a 1080 px screen, 24 px padding on each side
            // and a 200 px prefix give 1080 - 24 - 24 - 200 = 832 px.
            hintText.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels
                - hintContainer.getPaddingLeft() - hintContainer.getPaddingRight() - prefixText
                .getPaint().measureText(prefixText.getText().toString())));
            hintText.setText(builder);
            hintContainer.setVisibility(View.VISIBLE);
        } else {
            hintContainer.setVisibility(View.GONE);
        }
    }
    
    private void updateConfirmLabel() {
        // Empty text offers cancel, and any text, even spaces only, offers go; the click handler
        // then treats whitespace-only text as an error.
        if (TextUtils.isEmpty(searchEdit.getText())) {
            secondButton.setText(R.string.search_cancel);
        } else {
            secondButton.setText(R.string.search_go);
        }
    }
    
    @Override
    public void onLeave() {
        super.onLeave();
        // Removing the watcher balances the add in onEnter, so repeated enter and leave cycles do
        // not stack watchers.
        searchEdit.clearFocus();
        searchEdit.removeTextChangedListener(textWatcher);
    }
    
    @Override
    protected void initViews() {
        super.initViews();
        hintContainer = view.findViewById(R.id.hint_container);
        hintText = (TextView) view.findViewById(R.id.hint_keywords);
        suggestLayout = (LinearLayout) view.findViewById(R.id.suggest_layout);
        categoryLayout = (LinearLayout) view.findViewById(R.id.keyword_layout);
        modeLayout = (LinearLayout) view.findViewById(R.id.mode_layout);
        // clearButton is looked up inside modeLayout, so that id must sit within that layout.
        clearButton = (Button) modeLayout.findViewById(R.id.clear_button);
        sendButton = (Button) view.findViewById(R.id.send_button);

        String[] keywords = activity.getResources().getStringArray(R.array.keyword_category);
        for (int i = 0; i < itemCount; i++) {
            // Each entry has the form label;description, and an entry without a semicolon makes
            // parts[1] throw. parts is final so the click listener below can reuse the label.
            final String[] parts = keywords[i].split(";");
            categoryItems[i] = view.findViewById(categoryViewIds[i]);
            categoryIcons[i] = (ImageView) categoryItems[i].findViewById(R.id.keyword_icon);
            categoryLabels[i] = (TextView) categoryItems[i].findViewById(R.id.keyword_text);
            categoryLabels[i].setText(parts[0]);
            categoryItems[i].setContentDescription(parts[1]);
            categoryIcons[i].setImageResource(categoryIconIds[i]);
            categoryItems[i].setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    searchEdit.setText(parts[0]);
                    // Moves the cursor to the end of the new text before searching, so further
                    // typing appends.
                    Selection.setSelection(searchEdit.getText(), searchEdit.getText().length());
                    // Category clicks run a keyword search through provider whatever the current
                    // mode is.
                    search(parts[0]);
                }
            });
        }
    }
    
    @Override
    protected void bindListeners() {
        super.bindListeners();
        clearButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }
    
    /**
     * Ignores null or nameless queries, then dispatches by mode; an unrecognised mode does
     * nothing.
     */
    private void submitQuery(PlaceQuery query) {
        if (query == null || TextUtils.isEmpty(query.name)) {
            return;
        }
        switch (mode) {
            case MODE_DEFAULT:
                submitKeyword(query);
                break;
            case MODE_LIST:
                addToHistory(query);
                break;
            case MODE_NEARBY:
                searchNearby(query);
                break;
            case MODE_ROUTE:
                searchBus(query);
                break;
            default:
                break;
        }
    }
    
    private void submitKeyword(PlaceQuery query) {
        if (query == null || TextUtils.isEmpty(query.name)) {
            return;
        }
        // Overwrites the keyword param k on the shared provider before the worker executes it.
        provider.setParam("k", query.name);
        loadResults();
    }
    
    /**
     * A null or nameless query still stores an empty PoiItem. Source 1 fills place slot 0 and
     * every other source fills slot 1, then the page closes.
     */
    private void addToHistory(PlaceQuery query) {
        PoiItem item = new PoiItem();
        if (query != null && !TextUtils.isEmpty(query.name)) {
            item.name = query.name;
            if (query.location != null) {
                item.location = query.location;
            }
        }
        if (source == 1) {
            activity.getAroundPage().setPlace(0, item);
        } else {
            activity.getAroundPage().setPlace(1, item);
        }
        goBack();
    }
    
    private void searchNearby(PlaceQuery query) {
        if (query == null || TextUtils.isEmpty(query.name)) {
            return;
        }
        final String keyword = query.name;
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(getString(R.string.data_loading));
        progress.show();
        // The worker posts a BuslineQuery with category "4", which handleMessage checks for route
        // segments.
        new Thread(new KeywordQueryRunnable(this, keyword, progress)).start();
    }
    
    private void searchBus(PlaceQuery query) {
        if (query == null || TextUtils.isEmpty(query.name)) {
            return;
        }
        String keyword = query.name;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(getString(R.string.data_loading));
        progress.show();
        // The worker posts a BuslineQuery with category "3", which handleMessage checks for
        // stations.
        new Thread(new BusQueryRunnable(this, keyword, progress)).start();
    }
    
    private void loadResults() {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(getString(R.string.data_loading));
        progress.show();
        // The dialog goes to the worker, which dismisses it on the UI thread once provider has
        // executed.
        new Thread(new ResultLoadRunnable(this, progress)).start();
    }
    
    /**
     * Unlike submitKeyword, this does no empty-name check and passes the name straight to
     * provider.
     */
    public void search(String name) {
        provider.setParam("k", name);
        loadResults();
    }
    
    /**
     * Must run before the page is entered. keyword feeds the hint line, and source decides the
     * mode: 0 gives default, 3 nearby, 4 route, and anything else list, so source 2 maps to
     * MODE_LIST.
     */
    public void configure(SyncSession provider, int source, String keyword) {
        this.provider = provider;
        this.source = source;
        this.keyword = keyword;
        
        if (source == 0) {
            mode = MODE_DEFAULT;
        } else if (source == 3) {
            mode = MODE_NEARBY;
        } else if (source == 4) {
            mode = MODE_ROUTE;
        } else {
            mode = MODE_LIST;
        }
    }
    
    public void onClick(View view) {
        switch (view.getId()) {
            // Text that trims to non-empty is submitted, reusing lastQuery while its name still
            // matches. Text of spaces only shows an error, and an empty box closes the page.
            case R.id.btn2: {
                String name = searchEdit.getText().toString().trim();
                if (name.length() > 0) {
                    if (lastQuery != null && name.equals(lastQuery.name)) {
                        submitQuery(lastQuery);
                    } else {
                        submitQuery(new PlaceQuery(1, name));
                    }
                } else if (searchEdit.getText().toString().length() > 0) {
                    Toast.makeText(context, getString(R.string.error_empty_text), Toast.LENGTH_LONG)
                        .show();
                } else {
                    goBack();
                }
                break;
            }
            // Fills the chosen slot with a placeholder item named add_poi_item_fill_in_item, using
            // the same slot rule as addToHistory.
            case R.id.send_button: {
                PoiItem item = new PoiItem();
                item.name = getString(R.string.add_poi_item_fill_in_item);
                if (source == 1) {
                    activity.getAroundPage().setPlace(0, item);
                } else {
                    activity.getAroundPage().setPlace(1, item);
                }
                goBack();
                break;
            }
            case R.id.clear_button: {
                // Source 1 opens the point picker in selection mode 0 and every other source in
                // mode 1, then this page is replaced by it.
                if (source == 1) {
                    activity.getPoiDetailDialog().setSelectionMode(0);
                } else {
                    activity.getPoiDetailDialog().setSelectionMode(1);
                }
                activity.showPage(R.id.PoiDetailDialogContainer);
                activity.removePage(getId());
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public void goBack() {
        super.goBack();
        // Hides the overlaid edit box after the base class has gone back.
        activity.hideOverlayView(searchEdit);
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        Object result = msg.obj;
        // Results for a page that is no longer on top are dropped without feedback, so a search
        // that finishes after the user left shows nothing.
        if (getId() != activity.getTopPageId()) {
            return;
        }
        if (result == null) {
            Toast.makeText(context, getString(R.string.error_api_general), Toast.LENGTH_SHORT)
                .show();
            return;
        }
        // Routes by the runtime type of msg.obj; msg.what is not read here.
        if (result instanceof Snapshot) {
            Snapshot snapshot = (Snapshot) result;
            // A missing footer, missing frames or zero frames counts as no result: result code 200
            // shows failed_search, and any other code shows the general API error.
            if (snapshot.getFooter() == null || snapshot.getFooter().getFrames() == null
                || snapshot.getFooter().getFrames().size() == 0) {
                if (snapshot.getResultCode() == 200) {
                    Toast.makeText(context, getString(R.string.failed_search), Toast.LENGTH_SHORT)
                        .show();
                } else {
                    Toast.makeText(context, getString(R.string.error_api_general),
                        Toast.LENGTH_SHORT).show();
                }
                return;
            }
            activity.removePage(R.id.PoiListContainer);
            activity.removePage(R.id.PoiListContainer);
            // Only results whose arg2 carries PoiListContainer, as ResultLoadRunnable sets it, are
            // handed to the collect page and shown.
            if (msg.arg2 == R.id.PoiListContainer) {
                activity.getCollectPage().onResult(provider, (Snapshot) result);
                activity.showPage(R.id.PoiListContainer);
            }
            
        } else if (result instanceof BuslineQuery) {
            BuslineQuery query = (BuslineQuery) result;
            BuslineResult buslineResult = query.getResult();
            if (buslineResult != null) {
                // Category "3" comes from BusQueryRunnable and needs at least one station.
                // Category "4" comes from KeywordQueryRunnable and needs at least one segment. Any
                // other category shows the internal error.
                if ("3".equals(query.getCategory())) {
                    if (buslineResult.getStations() == null || buslineResult.getStations().isEmpty()) {
                        Toast.makeText(activity, getString(R.string.failed_search), Toast.LENGTH_LONG).show();
                    } else {
                    	activity.getSettingsPage().setSearchRequest(query);
                    	activity.showPage(R.id.SearchResultContainer);
                    }
        		} else if ("4".equals(query.getCategory())) {
        			if (buslineResult.getSegments() == null || buslineResult.getSegments().isEmpty()) {
        				Toast.makeText(activity, getString(R.string.failed_search), Toast.LENGTH_LONG).show();
        			} else {
        				activity.getOverlayPage().onSearchResult(query);
        				activity.showPage(R.id.TurnPageContainer);
        			}
        		} else {
        			Toast.makeText(activity, getString(R.string.error_api_interal), Toast.LENGTH_LONG).show();
        		}

            } else {
                Toast.makeText(context, getString(R.string.error_api_general), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Compared by name with the trimmed text on submit; the text watcher nulls it as soon as the
     * text differs.
     */
    private PlaceQuery lastQuery;
    
    private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // A null event, which an IME action can deliver, returns false, so the action falls
            // back to default handling.
            if (event == null) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Handles only key-down, for either the search action id or the Enter key, so the
                // matching key-up does not submit again.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // restoreOverlays runs before submitQuery, so it still runs when an empty
                    // query is ignored.
                    activity.restoreOverlays();
                    String query = searchEdit.getText().toString().trim();
                    if (lastQuery != null && query.equals(lastQuery.name)) {
                        submitQuery(lastQuery);
                    } else {
                        PlaceQuery cloudquery = new PlaceQuery(1, query);
                        submitQuery(cloudquery);
                    }
                    // Returning true consumes the event even when the query was empty.
                    return true;
                }
            }
            return false;
        }
    };
    
    private OnTouchListener touchListener = new OnTouchListener() {
        
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Takes the edit box out of the overlay on touch; returning false still lets the
                // box handle the touch itself.
                activity.removeOverlayView(searchEdit);
            }
            return false;
        }
    };
    
    private final TextWatcher textWatcher = new TextWatcher() {
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        public void afterTextChanged(Editable s) {
            updateConfirmLabel();
            // Keeps lastQuery only while the trimmed text equals its name, so a later submit
            // cannot reuse a stale query.
            if (lastQuery != null && !s.toString().trim().equals(lastQuery.name)) {
                lastQuery = null;
            }
        }
    };
}
