package app.quanera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.map.home.MapHomeActivity;

import app.ui.pullrefresh.ActionRowView;
import app.ui.pullrefresh.LabelView;
import app.ui.pullrefresh.PullRefreshListView;

import app.ui.util.MiscUtils;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.MapItem;
import com.mirora.MapOverlays;

import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;

import com.mirora.protocol.StatusResponse;

import com.mirora.support.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of POIs that were found.
 * <p>
 * Reloading is done by {@link PoiLoader}.
 * <p>
 * This panel shows the most recent list of items loaded in {@link #items}.
 * <p>
 * Pulling the list from its footer loads the next page.
 */
public class PoiListPanel extends BaseFragment implements View.OnClickListener,
        ActionRowView.OnActionListener {

    /**
     * The result list.
     */
    private PullRefreshListView listView = null;

    /**
     * View shown while loading. Holds {@link #statusText}.
     */
    private LabelView headerView = null;

    /**
     * View added as the footer of the list.
     */
    private View footerView = null;

    /**
     * Text view in the header that shows the loading status.
     */
    private TextView statusText = null;

    /**
     * View displayed when the result set is empty.
     */
    private View emptyView = null;

    /**
     * View displayed when there is a request error.
     */
    private ActionRowView statusView;

    /**
     * The adapter for the result list.
     */
    private PoiAdapter adapter = null;

    /**
     * The current query that is happening.
     */
    SyncSession currentQuery;

    /**
     * All of the POIs that have been loaded, including later pages.
     */
    private List<PoiItem> items = new ArrayList<PoiItem>();

    /**
     * The selected POI, if any.
     */
    private PoiItem selectedItem = null;

    /**
     * Loading state: only the header is shown.
     */
    final static int STATE_INIT = 0;

    /**
     * Error state: the status view is shown.
     */
    final static int STATE_ERROR = 1;

    /**
     * Empty state: the empty view is shown.
     */
    final static int STATE_EMPTY = 2;

    /**
     * Loaded state: the result list is shown.
     */
    final static int STATE_LIST = 3;

    /**
     * Marker icons for the items of the current page.
     */
    final static int[] markerIconsNormal = {
            R.drawable.map_point_search_poi_1,
            R.drawable.map_point_search_poi_2,
            R.drawable.map_point_search_poi_3,
            R.drawable.map_point_search_poi_4,
            R.drawable.map_point_search_poi_5,
            R.drawable.map_point_search_poi_6,
            R.drawable.map_point_search_poi_7,
            R.drawable.map_point_search_poi_8,
            R.drawable.map_point_search_poi_9,
            R.drawable.map_point_search_poi_0, };

    /**
     * Selected marker icons for the items of the current page.
     * <p>
     * To select an icon, we use the position of the item in the current page of
     * the list.
     */
    final static int[] markerIconsSelected = {
            R.drawable.common_map_native_point_poi_1,
            R.drawable.common_map_native_point_poi_2,
            R.drawable.common_map_native_point_poi_3,
            R.drawable.common_map_native_point_poi_4,
            R.drawable.common_map_native_point_poi_5,
            R.drawable.common_map_native_point_poi_6,
            R.drawable.common_map_native_point_poi_7,
            R.drawable.common_map_native_point_poi_8,
            R.drawable.common_map_native_point_poi_9,
            R.drawable.common_map_native_point_poi_0, };

    /**
     * The current state of the result panel. Set to one of the constants above.
     */
    private int state = STATE_INIT;

    /**
     * Clicks the list's pull view when the first items and the end of the
     * list are visible together.
     */
    private Runnable autoLoadTask = new Runnable() {
        @Override
        public void run() {
            // Loads the next page automatically when the whole list fits on screen, with the top
            // visible and the footer within two rows, since the user then has nothing to scroll.
            if (listView.getLastVisiblePosition() >= listView.getCount() - 2
                    && listView.getFirstVisiblePosition() == 0) {
                listView.getPullView(false).performClick();
            }
        }
    };

    /**
     * Constructor
     * 
     * @param activity
     *            , the activity
     */
    public PoiListPanel(MapHomeActivity activity) {
        super(activity);
    }

    /**
     * Get the List of loaded items.
     * 
     * @return a List of items
     */
    public List<PoiItem> getItems() {
        return items;
    }

    /**
     * Switch the panel back to the loading state. This does not clear the list
     * of items, but it does change the state and visibility.
     * 
     * @param query
     *            , the query that was reloaded.
     */
    void resetState(SyncSession query) {
        // A null query leaves the state unchanged.
        if (query == null) {
            return;
        }

        statusText.setText(R.string.is_loading);
        state = STATE_INIT;
        updateVisibility();
    }

    @Override
    public void setup(Bundle args) {
        super.setup(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        view = this.inflater.inflate(R.layout.poi_list, container, false);
        initViews();
        bindListeners();

        // Creates the adapter and binds the list view.
        adapter = new PoiAdapter(activity, items, this.toString());
        listView.setAdapter(adapter);
        return view;
    }
    
    @Override
    public void goBack() {
        super.goBack();
        if (items != null) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        
        currentQuery = null;
    }

    /**
     * Initialize the views. This is called from onCreateView().
     */
    @Override
    protected void initViews() {
        super.initViews();
        listView = (PullRefreshListView) view.findViewById(R.id.result_list);
        footerView = inflater.inflate(R.layout.poi_list_footer, null);
        listView.addFooterView(footerView);
        headerView = (LabelView) view.findViewById(R.id.result_list_header);
        emptyView = (View) view.findViewById(R.id.empty_list);
        statusText = (TextView) headerView.findViewById(R.id.status_text);
        statusView = (ActionRowView) view.findViewById(R.id.error_bar);
    }

    /**
     * Bind the listeners on views.
     */
    @Override
    protected void bindListeners() {
        super.bindListeners();

        statusView.setActionListener(this, name);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row id is used as the index into items, and footer or out-of-range rows are
                // ignored.
                int index = (int) id;
                if (index < 0 || index >= items.size()) {
                    return;
                }
                PoiItem item = items.get(index);
                if (item == null) {
                    return;
                }
                showResults(listView.getFirstVisiblePosition(), index);
            }
        });
        listView.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean fromHeader) {
                // Only a pull from the footer loads more; a pull from the header does nothing
                // here.
                if (fromHeader) {
                    return;
                }
                loadMore();
            }
        });
    }

    /**
     * Callback called when the activity first becomes visible or it was
     * suspended.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        activity.restoreOverlays();

        searchEdit.setVisibility(View.GONE);

        secondButton.setText(R.string.result_list);
        secondButton.setOnClickListener(this);

        if(listView.isFooterEnabled()){
            // The check runs right away and again after 200 ms, so it also catches the list once
            // layout has settled.
            activity.getUiHandler().post(autoLoadTask);
            activity.getUiHandler().postDelayed(autoLoadTask, 200);
        }

        adapter.notifyDataSetChanged();
        backButton.setText(R.string.backpage_search);
        updateVisibility();
    }

    /**
     * Callback called when the activity is to be suspended or replaced.
     */
    @Override
    public void onLeave() {
        super.onLeave();
    }

    /**
     * Update the visibility of the different views based on {@link #state}.
     */
    private void updateVisibility() {
        if (state == STATE_INIT) {
            headerView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // secondButton is shared with other pages, so it is only changed while this panel is
            // on top.
            if (isCurrent()) {
                secondButton.setVisibility(View.INVISIBLE);
            }
        } else if (state == STATE_ERROR) {
            headerView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            if (isCurrent()) {
                secondButton.setVisibility(View.INVISIBLE);
            }
        } else if (state == STATE_EMPTY) {
            headerView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (isCurrent()) {
                secondButton.setVisibility(View.INVISIBLE);
            }
        } else {
            listView.setPadding(0, 0, 0, 0);
            headerView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setDivider(null);

            if (isCurrent()) {
                secondButton.setVisibility(items.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            if (selectedItem != null) {
                // The second argument of setState selects the header state: PULL when an item is
                // selected, IDLE otherwise.
                listView.setState(true, PullRefreshListView.STATE_PULL);
            } else {
                listView.setState(true, PullRefreshListView.STATE_IDLE);
            }
        }

    }

    /**
     * Load more results.
     * <p>
     * This is called when the list is pulled from its footer.
     * <p>
     * If the list state is not {@link #STATE_LIST}, there is nothing more to
     * load, there is no query or the footer is disabled, this method only
     * resets the footer.
     * <p>
     * Otherwise this method creates a new thread and performs the query there.
     * This does not block. The result is sent to the UI handler.
     */
    private void loadMore() {
        // Footer state 3 means idle and state 2 means loading, and onClick reads state 2 as a load
        // in progress.
        synchronized (this) {
            final SyncSession query = this.currentQuery;
            if (state != STATE_LIST || !hasMore() || query == null
                    || !listView.isFooterEnabled()) {
                if (state == STATE_LIST){
                    listView.setFooterEnabled(hasMore());
                }
                listView.setState(false, PullRefreshListView.STATE_IDLE);
                return;
            }

            listView.setState(false, PullRefreshListView.STATE_LOADING);
            // The next page runs on a copy of the session, and uuidMode marks it as an append, so
            // onResult adds to items instead of replacing them.
            final SyncSession nextQuery = new SyncSession(query);
            this.currentQuery = nextQuery;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    nextQuery.uuidMode = true;
                    if (query.getResponse() != null) {
                        // The parameter "i" is the start offset and advances by 20 per page. A
                        // missing or non-numeric value makes parseInt throw on the worker thread.
                        int index_offset = Integer.parseInt(query.getParam("i"));
                        index_offset += 20;
                        nextQuery.setParam(
                                "i",
                                String.valueOf(index_offset));
                    }
                    nextQuery.requestData();
                    StatusResponse result = nextQuery.getResponse();
                    Message msg = new Message();
                    // what 3 together with this page's id routes the response back to
                    // handleMessage on the UI thread.
                    msg.what = 3;
                    msg.arg1 = getId();
                    msg.arg2 = R.id.poi_result_page;
                    msg.obj = result;
                    activity.getUiHandler().sendMessage(msg);
                }
            });
            thread.start();
        }
    }

    /**
     * Show the results on the map and open the meta data page.
     * <p>
     * The items of the current page get numbered markers, all other items get
     * a plain marker.
     * 
     * @param firstPos
     *            , the first visible position of the list
     * @param item
     *            , the item to select, or -1 to use the page's default
     */
    public void showResults(int firstPos, final int item) {
        // Nothing is shown for an empty list or for a first position past the end of the list.
        if (firstPos < 0 || items.size() < firstPos || items.isEmpty()) {
            return;
        }

        int count = items.size();
        // computePageBounds returns the first and last index of the current page and the default
        // selected index within that page.
        int[] select = MiscUtils.computePageBounds(listView, count, firstPos);
        int firstItem = select[0];
        int lastItem = select[1];
        List<MapItem> showItems = new ArrayList<MapItem>();
        List<MapItem> otherItems = new ArrayList<MapItem>();

        AnchoredBitmap otherIconNormal = AnchoredBitmapFactory.load(activity
                .getResources(),
                R.drawable.common_map_point_21, 5);
        AnchoredBitmap otherIconSelected = AnchoredBitmapFactory.load(activity
                .getResources(), R.drawable.common_map_native_point_21,
                5);
        // An explicit item is converted to its index within the page, which also picks its
        // numbered icon.
        int pageIndex = item >= 0 ? item - firstItem : select[2];

        for (int i = 0, size = count; i < size; i++) {
            if (i >= firstItem && i <= lastItem) {
                final PoiItem poi = items.get(i);
                // The numbered icons hold ten entries, so a page with more than ten items would
                // index past the end of the arrays.
                final MapItem ui = new MapItem(poi.location, AnchoredBitmapFactory.load(activity
                        .getResources(), markerIconsNormal[i - firstItem],
                        5), AnchoredBitmapFactory
                        .load(activity.getResources(),
                                markerIconsSelected[i - firstItem],
                                5), poi.name);
                ui.addItem(new MapItem.ItemListener() {
                    @Override
                    public void onItemEvent(ListenerRegistry reg) {
                        // Selecting a marker in one layer clears the selection in the other layer,
                        // so only one marker is highlighted.
                        MapOverlays.attachOverlay(activity.getMapView(), "poi_result", ui);
                        MapOverlays.setSelectedIndex(activity.getMapView(), "poi_result_others", -1);
                        activity.setPageData(R.id.NearbyResultContainer,
                                "poi_result", true);
                    }
                });
                ui.tag = poi;
                showItems.add(ui);
            } else {
            	final PoiItem poi = items.get(i);
                final MapItem ui = new MapItem(poi.location, otherIconNormal, otherIconSelected,
                        poi.name);
                ui.tag = poi;
                ui.addItem(new MapItem.ItemListener() {
                    @Override
                    public void onItemEvent(ListenerRegistry reg) {
                        MapOverlays.attachOverlay(activity.getMapView(), "poi_result_others", ui);
                        MapOverlays.setSelectedIndex(activity.getMapView(), "poi_result", -1);
                        activity.setPageData(R.id.NearbyResultContainer,
                                "poi_result_others", true);
                    }
                });
                otherItems.add(ui);

            }
        }

        // This reads currentQuery.cache, so a session must exist whenever results are shown.
        activity.getRoutePage().showNearbyResult(getString(R.string.destination),
                currentQuery.cache, 0);
        activity.showPage(R.id.NearbyResultContainer);
        if (!otherItems.isEmpty()) {
            MapOverlays.showItemList(activity.getMapView(), otherItems,
                    -1, null,
                    "poi_result_others", 0);
        }
        MapOverlays.showItemList(activity.getMapView(), showItems,
                pageIndex, null,
                "poi_result", 1);
        activity.setPageData(R.id.NearbyResultContainer, "poi_result",
                true);
    }

    /**
     * Click handler for the visible buttons.
     * <p>
     * The result list button shows the current page of results on the map.
     * 
     * @param view
     *            the button that was clicked
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn2: {
            if (items.isEmpty() || state != STATE_LIST) {
                return;
            }
            showResults(listView.getFirstVisiblePosition(), -1);
            break;
        }
        default: {
            boolean loading = listView.getState(false) == PullRefreshListView.STATE_LOADING;
            if (state == STATE_INIT && !loading) {
                return;
            }

            break;
        }
        }
    }

    /**
     * Scroll the list back up to the top.
     */
    public void scrollToTop() {
        activity.getUiHandler().post(new Runnable() {

            @Override
            public void run() {
                listView.setSelectionFromTop(0, 0);
            }
            
        });
    }

    /**
     * The most recent result passed to {@link #onResult}.
     */
    private SyncSession.Snapshot queryResult;
    
                    
    /**
     * Applies a finished response. uuidMode results are appended pages, and their errors or empty
     * results are ignored so the rows already loaded stay.
     */
    public void onResult(SyncSession query, SyncSession.Snapshot newData) {
        this.currentQuery = query;
        this.queryResult = newData;

        listView.completeRefresh(false);

        // A session that is still running is not applied yet.
        if (query.isRunning()) {
            return;
        }

        // The footer is turned off until hasMore is known for the new item count.
        listView.setFooterEnabled(false);
        if (newData != null) {
            if (newData.getResultCode() != 200) {
                if (query.uuidMode) {
                    return;
                }
                state = STATE_ERROR;
                updateVisibility();
                return;
            }

            // Check that we have results
            List<PoiItem> results = newData.getFooter().getFrames();
            if (results != null && results.size() > 0) {
                state = STATE_LIST;
                if (!query.uuidMode) {
                    items.clear();
                    // The scroll to the top is posted so it runs after the adapter has been
                    // refreshed with the new list.
                    activity.getUiHandler().post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(0, 0);
                        }
                    });
                }
                items.addAll(results);
                listView.setFooterEnabled(hasMore());
            } else if (query.uuidMode) {
                return;
            } else {
                state = STATE_EMPTY;
            }

            // Reset the state and refresh the adapter
            updateVisibility();
            adapter.notifyDataSetChanged();

            // Set auto-load for new entries
            if (listView.isFooterEnabled()) {
                // Checks for auto-load again after new rows have had time to lay out.
                activity.getUiHandler().postDelayed(autoLoadTask, 1000);
            }
            return;
        }

        // A null snapshot on an appended page marks the end of the list instead of showing an
        // error.
        if (query.isUuidMode()) {
           listView.setNoMore(true);
           return;
        }

        // Set the error bar to have a normal request button
        statusView.setTitleAndEnabled(R.string.error_load_repeat, true);
        state = STATE_ERROR;
        updateVisibility();
    }

    /**
     * Determine if there are more results that are available from the server
     * but have not been added to this view yet.
     * 
     * @return true if there is more loadable data, false otherwise.
     */
    private boolean hasMore() {
        // Assumes onResult has already stored a snapshot; before that, queryResult is null.
        return items.size() < queryResult.getFooter().getLength();
    }

    /**
     * Callback from {@link ActionRowView} to reload data.
     * <p>
     * This creates a new thread with a {@code PoiLoader}.
     */
    @Override
    public void onActionClick() {
        // Repeats the current query on a worker thread. The panel's state is reset on the UI
        // thread while the response is posted.
        Thread thread = new Thread(new PoiLoader(this));
        thread.start();
    }

    public SyncSession getCurrentQuery(){
        return this.currentQuery;
    }
    
    @Override
    public void handleMessage(Message message) {
        if (message == null) {
            return;
        }
        
        Object data = message.obj;
        // A null payload on an appended page means no further pages.
        if (data == null) {
        	if (currentQuery != null && currentQuery.uuidMode) {
        		listView.setNoMore(true);
        	}
            return;
        }
        
        // Results are applied only while this panel is the top page, except appended pages.
        if (data instanceof SyncSession.Snapshot && (activity.getTopPageId() == getId()
                || (currentQuery != null && currentQuery.uuidMode))) {
            SyncSession.Snapshot newData = (SyncSession.Snapshot) data;
            onResult(currentQuery, newData);
        }
    }

    /**
     * Adapter used to populate the result list.
     */
    public class PoiAdapter extends ArrayAdapter<PoiItem> {

        /**
         * Layout resource for each POI item.
         */
        private static final int layoutRes = R.layout.result_item;

        /**
         * Layout inflater used to inflate the views.
         */
        private LayoutInflater inflater;

        public PoiAdapter(Activity activity, List<PoiItem> items, String s) {
            super(activity, layoutRes, items);
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Return a view of the item in the list identified by #{position}.
         * 
         * @param position
         *            , the position of the item we want to convert in the list.
         * @param convertView
         *            , the view that we will modify, or null to have one
         *            created.
         * @param parent
         *            the parent view group
         * @return a view that represents a POI entry
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = inflater.inflate(layoutRes, parent, false);
            } else {
                view = convertView;
            }

            // Connect to views in the layout
            TextView nameText = (TextView) view.findViewById(R.id.name);
            TextView addressText = (TextView) view.findViewById(R.id.address);
            View markButton = (View) view.findViewById(R.id.mark_button);
            View nearbyButton = (View) view.findViewById(R.id.nearby_button);
            TextView markIcon = (TextView) view.findViewById(R.id.mark_icon);
            TextView numberText = (TextView) view.findViewById(R.id.number);

            final PoiItem poi = getItem(position);
            // Fill out the fields
            nameText.setText(poi.name);
            addressText.setText(poi.address);
            // The number column is always cleared, since recycled rows may carry old text.
            numberText.setText("");

            // The mark button opens the around page for this POI
            markButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    activity.getAroundPage().setToPlace(poi);
                    activity.showPage(R.id.RouteInputContainer);
                }
            });

            // Mark icon
            markIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_mark_normal,
                    0, 0, 0);
            markIcon.setTextColor(getResources().getColor(R.color.btn_plain_text));

            // Set the nearby button to perform a nearby search
            nearbyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The nearby page is removed first, so a new request replaces any earlier one
                    // on the stack.
                    SyncSession query = activity.buildPoiRequest(poi);
                    activity.removePage(R.id.KeywordSearchContainer);
                    activity.getNearbyPage().configure(query, 0, poi.name);
                    activity.showPage(R.id.KeywordSearchContainer);
                }
            });
            return view;
        }
    }
}
