/*
 * Shows the overlay items stored under one key of a map view as a row of swipeable info bubbles,
 * keeping the pager's page and the map's selected item in step. setup picks a display type from
 * the first item's tag and the key, sizes the adapter and then calls onPageIndexChanged, which is
 * also the PageSelectListener callback handed to the pager's listener. Only three inflated bubble
 * views are reused, with page i drawn into view i % 3, so each selection rebinds the current page
 * and its two neighbours. The layout sections of each type add their measured heights into
 * headerHeight, which becomes the pager height and, when this fragment is the activity's side
 * page, the map's bottom inset.
 */
package app.quanera;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.ui.util.DescriptionFormatter;
import app.ui.pullrefresh.PagerHelper;

import com.mirora.GeoPoint2;
import com.mirora.MapItem;
import com.mirora.MapLayout;
import com.mirora.MapOverlays;
import com.mirora.R;
import com.mirora.busline.BuslineResult;
import com.mirora.busline.RouteLine;
import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;

import java.util.ArrayList;
import java.util.List;

public class BubblePagerFragment extends BaseFragment implements
        PagerHelper.PageChangeListener.PageSelectListener {

    /**
     * Display type codes. updateItemVisibility uses them to pick which layout sections of a bubble
     * are visible, and onPageIndexChanged uses them to pick the binder and the height sum.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_POI = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_START = 3;
    public static final int TYPE_END = 4;
    public static final int TYPE_HOME = 5;
    public static final int TYPE_OTHERS = 6;
    public static final int TYPE_LOCATION = 7;
    public static final int TYPE_BUS = 10;
    public static final int TYPE_SUBWAY = 11;
    public static final int TYPE_TAXI = 12;
    public static final int TYPE_WALK = 13;

    /**
     * Three reusable bubble views, built once by ensurePageViews and shared with the adapter;
     * pages map onto them by index modulo their count.
     */
    private List<View> pageViews = null;

    /**
     * Natural heights of each bubble section, measured once in ensurePageViews and summed per type
     * in onPageIndexChanged to size the pager.
     */
    private int defaultHeight;
    private int poiHeight;
    private int actionHeight;
    private int pointHeight;
    private int transitHeight;
    private int walkHeight;
    private int locationHeight;
    
    /**
     * Stored by setup and only handed back through getPosition.
     */
    private int position;
    private int type;

    /**
     * Map selection index captured in setup before TYPE_OTHERS resets currentIndex to 0;
     * TYPE_OTHERS keeps the map selected on it and looks up neighbours around it.
     */
    private int baseIndex;
    private int currentIndex;
    /**
     * Last index handled by onPageIndexChanged; -1 means nothing is bound yet and forces the next
     * call to rebind.
     */
    private int selectedIndex;

    private String key;

    private MapLayout mapView;
    /**
     * Number of pager pages, also the divisor that maps a pager index onto a map item index, so it
     * must be nonzero once a page is selected.
     */
    private int pageCount;
    
    ViewPager viewPager = null;
    protected PagerHelper.ListPagerAdapter adapter;
    protected PagerHelper.PageChangeListener pageListener;
    
    public BubblePagerFragment(MapHomeActivity activity) {
        super(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // The pager is built in code and becomes the fragment's root view; the listener and
        // adapter are attached before initViews and bindListeners run on it.
        viewPager = new ViewPager(activity);
        adapter = new PagerHelper.ListPagerAdapter();
        pageListener = new PagerHelper.PageChangeListener(activity, this, null, name);
        viewPager.setOnPageChangeListener(pageListener);
        viewPager.setAdapter(adapter);
        view = viewPager;
        
        initViews();
        bindListeners();
        return view;
    }

    /**
     * Binds the pager to the overlay items under key in the map view. The type comes from the first
     * item's tag class, and for PoiItem tags also from the key. The first item is assumed to be
     * non-null once selection 0 is set.
     */
    public void setup(int position, MapLayout mapView, String key) {
        // Every later lookup of MapOverlays goes through mapView and key, so both must be stored
        // before the first call below.
        this.position = position;
        this.key = key;
        this.mapView = mapView;
        
        MapItem firstItem = MapOverlays.getFirstItem(this.mapView, this.key);
        if (firstItem == null) {
            // With no item to read, selection 0 is set and the read is tried once more; the tag
            // read below then needs this second read to return an item.
            MapOverlays.setSelectedIndex(this.mapView, this.key, 0);
            firstItem = MapOverlays.getFirstItem(this.mapView, this.key);
        }

        // The map's current selection becomes the page the pager opens on.
        currentIndex = MapOverlays.getSelectedIndex(this.mapView, this.key);
        
        // The tag's class picks the type; only PoiItem tags also look at the key, so the same
        // PoiItem can show as a start, end, home, other, location or plain POI bubble.
        Object tag = firstItem.tag;
        if (tag == null) {
            type = TYPE_NONE;
            
        } else if (tag instanceof PoiItem) {
            if ("select_point_start".equals(key)) {
                type = TYPE_START;
            } else if ("select_point_end".equals(key)) {
                type = TYPE_END;
            } else if ("select_point_home".equals(key)) {
                type = TYPE_HOME;
            } else if ("poi_result_others".equals(key)) {
                type = TYPE_OTHERS;
            } else if ("my_location".equals(key)) {
                type = TYPE_LOCATION;
            } else {
                type = TYPE_POI;
            }
            
        } else if (tag instanceof GeoPoint2) {
            type = TYPE_LINE;
            
        } else if (tag instanceof RouteLine.RouteSegment.RouteStep) {
            type = TYPE_BUS;
            
        } else if (tag instanceof BuslineResult.Station) {
            type = TYPE_WALK;
            
        } else {
            type = TYPE_DEFAULT;
        }

        // baseIndex must be taken here, before the TYPE_OTHERS branch overwrites currentIndex with
        // 0.
        baseIndex = currentIndex;

        List<View> pageViews = ensurePageViews();
        
        int itemCount = 0;
        // TYPE_OTHERS always shows exactly one page whatever the overlay holds, while the map
        // stays selected on baseIndex.
        if (type == TYPE_OTHERS) {
            itemCount = 1;
            currentIndex = 0;
        } else {
            itemCount = MapOverlays.getItemCount(this.mapView, this.key);
        }
        
        // A shrinking or short list needs a fresh adapter so the pager drops stale pages
        if (itemCount < 3 || itemCount < pageCount) {
            adapter = new PagerHelper.ListPagerAdapter();
            viewPager.setAdapter(adapter);
        }
        
        pageCount = itemCount;
        
        // All three views are always handed to the adapter, even when it has fewer pages than
        // that.
        adapter.views = pageViews;
        adapter.count = pageCount;
        // Clearing selectedIndex makes the onPageIndexChanged call below rebind even when
        // currentIndex equals the index handled last time.
        selectedIndex = -1;
        adapter.notifyDataSetChanged();
        // The pager's listener keeps its own page count, so it is copied from the adapter after
        // every setup.
        pageListener.pageCount = adapter.count;

        // Section visibility must be set for the new type before the binders below fill those
        // sections in.
        updateItemVisibility();
        
        // Binding runs before the pager moves; if the listener then reports this same index, the
        // guard in onPageIndexChanged returns early.
        onPageIndexChanged(currentIndex);

        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Builds the three bubble views on first call and returns the cached list on every later call.
     */
    private List<View> ensurePageViews() {
        if (pageViews == null) {
            // This local list shadows the field until the field is set on leaving the block; the
            // return after the block reads the field.
            List<View> pageViews = new ArrayList<View>();

            View tempView = inflater.inflate(R.layout.map_bubble, this, false);
            pageViews.add(tempView);
            View view = tempView.findViewById(R.id.default_layout);
            // measure(0, 0) passes a zero MeasureSpec, which is UNSPECIFIED mode, so each section
            // reports its natural height free of any parent limit.
            view.measure(0, 0);
            defaultHeight = view.getMeasuredHeight();

            view = tempView.findViewById(R.id.poi_layout);
            view.measure(0, 0);
            poiHeight = view.getMeasuredHeight();

            view = tempView.findViewById(R.id.action_layout);
            view.measure(0, 0);
            actionHeight = view.getMeasuredHeight();

            view = tempView.findViewById(R.id.transit_layout);
            view.measure(0, 0);
            transitHeight = view.getMeasuredHeight();

            view = tempView.findViewById(R.id.point_layout);
            view.measure(0, 0);
            pointHeight = view.getMeasuredHeight();

            view = tempView.findViewById(R.id.walk_layout);
            view.measure(0, 0);
            walkHeight = view.getMeasuredHeight();

            view = tempView.findViewById(R.id.location_layout);
            view.measure(0, 0);
            locationHeight = view.getMeasuredHeight();

            // Only the first copy is measured; the other two come from the same layout, so they
            // share its section heights.
            tempView = inflater.inflate(R.layout.map_bubble, this, false);
            pageViews.add(tempView);

            tempView = inflater.inflate(R.layout.map_bubble, this, false);
            pageViews.add(tempView);

            this.pageViews = pageViews;
        }
        return pageViews;
    }
    
    /**
     * Resets all three views for the current type: every section is hidden, text sizes and colours
     * go back to their defaults, and only the sections of the type are shown again.
     */
    private void updateItemVisibility() {
        for (int i = adapter.views.size() - 1; i >= 0; i--) {
            View v = adapter.views.get(i);
            
            v.findViewById(R.id.poi_layout).setVisibility(View.GONE);
            v.findViewById(R.id.point_layout).setVisibility(View.GONE);
            v.findViewById(R.id.transit_layout).setVisibility(View.GONE);
            v.findViewById(R.id.action_layout).setVisibility(View.GONE);
            v.findViewById(R.id.default_layout).setVisibility(View.GONE);
            v.findViewById(R.id.walk_layout).setVisibility(View.GONE);
            v.findViewById(R.id.location_layout).setVisibility(View.GONE);

            TextView mainTextView = (TextView) v.findViewById(R.id.main_text_view);
            TextView textView = (TextView) v.findViewById(R.id.text_view);
            Resources res = activity.getResources();
            int mainTextColor = res.getColor(R.color.color_main);
            int strongTextColor = res.getColor(R.color.color_main_strong);
            mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mainTextView.setTextColor(mainTextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(strongTextColor);
            
            // TYPE_NONE and TYPE_LINE match no branch here, so every section stays hidden for
            // them.
            if (type == TYPE_POI || type == TYPE_OTHERS) {
                v.findViewById(R.id.poi_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
                
            } else if (type == TYPE_BUS || type == TYPE_SUBWAY || type == TYPE_TAXI) {
                v.findViewById(R.id.transit_layout).setVisibility(View.VISIBLE);
                
            } else if (type == TYPE_START || type == TYPE_END) {
                v.findViewById(R.id.point_layout).setVisibility(View.VISIBLE);

            } else if (type == TYPE_DEFAULT) {
                v.findViewById(R.id.default_layout).setVisibility(View.VISIBLE);
                
            } else if (type == TYPE_HOME || type == TYPE_WALK) {
                v.findViewById(R.id.walk_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
                
            } else if (type == TYPE_LOCATION) {
                v.findViewById(R.id.location_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Arrows show whether a page exists on either side: with 3 pages, index 0 shows only the right
     * arrow, 1 shows both and 2 shows only the left.
     */
    private void updateArrows(View view, int index) {
        if (index > 0) {
            view.findViewById(R.id.left_arrow).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.left_arrow).setVisibility(View.GONE);
        }
        
        if (index + 1 < adapter.count) {
            view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.right_arrow).setVisibility(View.GONE);
        }
    }
    
    /**
     * Fills the POI section with name and address and wires its two action buttons to the item.
     */
    private void bindPoi(View view, final PoiItem item) {
        
        view.findViewById(R.id.text_view).setVisibility(View.GONE);

        TextView nameTextView = (TextView)view.findViewById(R.id.name_text_view);
        TextView addressTextView =(TextView)view.findViewById(R.id.address_text_view);

        nameTextView.setText(item.name);
        addressTextView.setText(item.address);

        View aroundView = view.findViewById(R.id.around_view);
        TextView actionTextView = (TextView)view.findViewById(R.id.action_text_view);
        actionTextView.setText(R.string.around);
        
        // The item is captured here, so each view's listener acts on the item it was last bound
        // to; binding a view again replaces the listener.
        aroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getAroundPage().setToPlace(item);
                activity.showPage(R.id.RouteInputContainer);
                activity.removePage(R.id.BubbleSearchContainer);
            }
        });
        
        View routeView = view.findViewById(R.id.route_view);
        TextView routeTextView = (TextView)view.findViewById(R.id.route_text_view);
        routeTextView.setText(R.string.nearby_search_route);
        routeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_route_normal, 0, 0, 0);
        
        int color = getResources().getColor(R.color.color_main);
        routeTextView.setTextColor(color);
        
        
        // The keyword search page is removed before it is configured and shown again with a
        // request built from the item.
        routeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncSession session = activity.buildPoiRequest(item);
                activity.removePage(R.id.KeywordSearchContainer);
                activity.getNearbyPage().configure(session, 0, item.name);
                activity.showPage(R.id.KeywordSearchContainer);
            }
        });
        
        TextView distanceTextView = (TextView)view.findViewById(R.id.distance_text_view);
        // The distance field is cleared so nothing left from an earlier binding of this reused
        // view stays on screen.
        distanceTextView.setText("");
    }
    
    /**
     * Shows content in the main text view; infoButton alone decides whether the action row is
     * visible, overriding what updateItemVisibility set.
     */
    private void bindText(View view, String content, String extra, boolean infoButton) {
        view.findViewById(R.id.text_view).setVisibility(View.GONE);
        
        TextView mainTextView = (TextView)view.findViewById(R.id.main_text_view);
        mainTextView.setVisibility(View.VISIBLE);
        mainTextView.setText(content);
        
        if (infoButton) {
            view.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
            
        } else {
            view.findViewById(R.id.action_layout).setVisibility(View.GONE);
        }
    }
    

    private void bindWalkStep(View view, BuslineResult.Station item) {
        TextView walkTextView = (TextView)view.findViewById(R.id.walk_text_view);
        walkTextView.setVisibility(View.VISIBLE);
        // The sequence is shown counted from 1, so a station with sequence 0 reads as "1. "
        // followed by its name.
        walkTextView.setText((item.getSequence() + 1) + ". " + item.getName());
    }
    
    /**
     * Picks the step's icon and description from its type, its place in the chain of steps and the
     * detail page's route type.
     */
    private void bindBusSegment(View view, RouteLine.RouteSegment.RouteStep item) {

        ImageView segmentImageView = (ImageView)view.findViewById(R.id.segment_image_view);
        TextView segmentTextView = (TextView)view.findViewById(R.id.segment_text_view);

        int drawableResId = R.drawable.ic_route_number;
        int isFirstLast = 0;
        // Type 1 picks the subway icon, but the first and last checks below override any choice
        // made here.
        if (item.getType() == 1) {
            drawableResId = R.drawable.ic_route_subway_number;
        }
        
        if (item.getNextStep() == null) {
            drawableResId = R.drawable.ic_route_last;
            isFirstLast |= 0x02;
        }
        
        // This check runs last, so a step with no neighbours on either side gets the first-step
        // icon and isFirstLast of 0x03 (0x01 first, 0x02 last).
        if (item.getPreviousStep() == null) {
            drawableResId = R.drawable.ic_route_first;
            isFirstLast |= 0x01;
        }
        
        segmentImageView.setBackgroundResource(drawableResId);
        
        String segment = null;
        // Route type 0 takes the previous step as well, types 1 and 2 also take the detail page's
        // route, and for any other value segment stays null.
        if (activity.getDetailPage().routeType == 0) {
            segment = DescriptionFormatter.getSegmentDescription(context, item, item.getPreviousStep(), item.getNextStep(), isFirstLast).toString();
        } else if (activity.getDetailPage().routeType == 1) {
            segment = DescriptionFormatter.getRouteDescription(activity.getDetailPage().route, context, item, item.getNextStep(), isFirstLast).toString();
        } else if (activity.getDetailPage().routeType == 2) {
            segment = DescriptionFormatter.getBusDescription(activity.getDetailPage().route, context, item, item.getNextStep(), isFirstLast).toString();
        }

        segmentTextView.setText(segment);
        segmentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Fills the start or end point section with the item's name and a cancel button.
     */
    private void bindPoiButton(View view, final PoiItem item) {
        
        TextView textView = (TextView)view.findViewById(R.id.point_main_text_view);
        textView.setText(item.name);
        
        Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type is read from the field at click time, so slot 1 is used when the fragment
                // is TYPE_END at the moment of the click and slot 0 otherwise.
                activity.getAroundPage().setPlace(type == TYPE_END ? 1 : 0, item);
                activity.getPoiDetailDialog().goBack();
                activity.removePage(R.id.BubbleSearchContainer);
            }
        });
    }

    /**
     * Fills the walk section with the POI's name and wires the same around and route actions as
     * bindPoi.
     */
    private void bindPoiAction(View view, final PoiItem item) {
        TextView mainTextView = (TextView)view.findViewById(R.id.walk_text_view);
        mainTextView.setText(item.name);
        
        View aroundView = view.findViewById(R.id.around_view);
        TextView actionTextView = (TextView)view.findViewById(R.id.action_text_view);
        actionTextView.setText(R.string.around);
        
        aroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getAroundPage().setToPlace(item);
                activity.showPage(R.id.RouteInputContainer);
                activity.removePage(R.id.BubbleSearchContainer);
            }
        });
        
        View routeView = view.findViewById(R.id.route_view);
        TextView routeTextView = (TextView)view.findViewById(R.id.route_text_view);
        routeTextView.setText(R.string.nearby_search_route);
        
        int color = getResources().getColor(R.color.color_main);
        routeTextView.setTextColor(color);
        
        routeView.setEnabled(true);
        // Unlike bindPoi, this route action configures and shows the keyword search page without
        // removing it first.
        routeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncSession session = activity.buildPoiRequest(item);
                activity.getNearbyPage().configure(session, 0, item.name);
                activity.showPage(R.id.KeywordSearchContainer);
            }
        });
        
        routeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_route_normal, 0, 0, 0);
    }
    
    /**
     * Binds the current location bubble: the location label with the rounded distance, the overlay
     * item's name below it, and the around and route actions.
     */
    private void bindRoute(View view, final PoiItem item, float distance) {
        
        // The distance is rounded to the nearest whole number for display, so 12.6 becomes 13 and
        // 12.4 becomes 12.
        int d = Math.round(distance);
        
        TextView nameTextView = (TextView)view.findViewById(R.id.location_name_text_view);
        nameTextView.setText(getString(R.string.current_location) + getString(R.string.nearby_text1, d));
        
        TextView overlayTextView =(TextView)view.findViewById(R.id.location_overlay_name_text_view);
        overlayTextView.setText(item.name);

        View aroundView = view.findViewById(R.id.around_view);
        TextView actionTextView = (TextView)view.findViewById(R.id.action_text_view);
        actionTextView.setText(R.string.around);
        
        aroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null place is passed here in place of the item that bindPoi passes.
                activity.getAroundPage().setToPlace(null);
                activity.showPage(R.id.RouteInputContainer);
                activity.removePage(R.id.BubbleSearchContainer);
            }
        });
        
        View routeView = view.findViewById(R.id.route_view);
        TextView routeTextView = (TextView)view.findViewById(R.id.route_text_view);
        routeTextView.setText(R.string.nearby_search_route);
        
        int color = getResources().getColor(R.color.color_main);
        routeTextView.setTextColor(color);
        
        routeView.setEnabled(true);
        routeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncSession session = activity.buildPoiRequest(item);
                // The request is built from the item, but the search page is labelled with the
                // current location text rather than the item's name.
                activity.getNearbyPage().configure(session, 0, getString(R.string.current_location));
                activity.showPage(R.id.KeywordSearchContainer);
            }
        });
        
        routeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_route_normal, 0, 0, 0);
    }
    
    /**
     * Runs for setup and for each page change: it moves the map selection, binds the current page
     * and its neighbours for the type, and resizes the pager to the summed section heights.
     */
    @Override
    public void onPageIndexChanged(int index) {
        
        // Repeated reports of the same index are ignored; setup clears selectedIndex to get past
        // this.
        if (selectedIndex == index) {
            return;
        }
        
        selectedIndex = index;

        if (type == TYPE_OTHERS) {
            MapOverlays.setSelectedIndex(mapView, key, baseIndex);
        } else {
            // The modulo keeps the map index inside the item count, and it throws
            // ArithmeticException if pageCount is 0.
            MapOverlays.setSelectedIndex(mapView, key, index % pageCount);
        }
        MapOverlays.moveToItem(mapView, key);
        mapView.refreshPadding();

        // -1 marks a missing neighbour: no left page at index 0, and no right page at the last
        // index.
        int leftIndex = -1;
        int rightIndex = -1;
        
        if (index - 1 >= 0) {
            leftIndex = index - 1;
        }
        
        // Example: with 4 pages and index 3, 4 < 4 fails, so only the left neighbour is bound.
        if (index + 1 < adapter.count){
            rightIndex = index + 1;
        }

        currentIndex = index;

        // Read after the selection is set above, so this item is treated as the one for the
        // current page.
        MapItem currentItem = MapOverlays.getFirstItem(mapView, key);

        // headerHeight is rebuilt from zero on every change; each branch below adds the heights of
        // the sections it shows.
        headerHeight = 0;
        
        if (type == TYPE_NONE) {
            headerHeight += 0;

            activity.resetLocationFollow();
            
        } else if (type == TYPE_POI) {
            headerHeight += poiHeight + actionHeight;
            
            // Three consecutive indices always fall in three different views modulo 3: index 4
            // uses view 1, its left 3 uses view 0 and its right 5 uses view 2.
            View view = adapter.views.get(index % adapter.views.size());

            updateArrows(view, currentIndex);
            
            bindPoi(view, (PoiItem)currentItem.tag);

            activity.resetLocationFollow();

            if (leftIndex != -1) {
                // Neighbours are fetched by their pager index, which matches the map item index
                // for every type except TYPE_OTHERS.
                MapItem item = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindPoi(view, (PoiItem)item.tag);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindPoi(view, (PoiItem)item.tag);
            }
            
        } else if (type == TYPE_OTHERS) {
            headerHeight += poiHeight + actionHeight;
            
            View view = adapter.views.get(index % adapter.views.size());
            
            updateArrows(view, currentIndex);
            
            bindPoi(view, (PoiItem)currentItem.tag);

            activity.resetLocationFollow();

            if (leftIndex != -1) {
                // Neighbours here are looked up around baseIndex, the map selection saved in
                // setup, rather than around the pager index.
                MapItem item = MapOverlays.getItemAt(mapView, key, baseIndex - 1);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindPoi(view, (PoiItem)item.tag);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, baseIndex + 1);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindPoi(view, (PoiItem)item.tag);
            }
            
        } else if (type == TYPE_DEFAULT) {
            headerHeight += defaultHeight;
            
            View view = adapter.views.get(index % adapter.views.size());
            
            updateArrows(view, currentIndex);
            
            bindText(view, currentItem.getTitle(), null, false);

            if (leftIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindText(view, item.getTitle(), null, false);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindText(view, item.getTitle(), null, false);
            }

        } else if (type == TYPE_WALK) {
            headerHeight += walkHeight + actionHeight;
            
            View view = adapter.views.get(index % adapter.views.size());
            
            updateArrows(view, currentIndex);
            
            bindWalkStep(view, (BuslineResult.Station)currentItem.tag);

            if (leftIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindWalkStep(view, (BuslineResult.Station)item.tag);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindWalkStep(view, (BuslineResult.Station)item.tag);
            }

        } else if (type == TYPE_BUS) {
            headerHeight += transitHeight;
            
            View view = adapter.views.get(index % adapter.views.size());
            RouteLine.RouteSegment.RouteStep item = (RouteLine.RouteSegment.RouteStep)currentItem.tag;
            
            updateArrows(view, currentIndex);
            
            bindBusSegment(view, item);

            activity.resetLocationFollow();

            // The detail page is told which step is shown, using the pager index.
            activity.getDetailPage().showRouteStep(index);
            
            if (leftIndex != -1) {
                MapItem segmentItem = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindBusSegment(view, (RouteLine.RouteSegment.RouteStep)segmentItem.tag);
            }

            if (rightIndex != -1) {
                MapItem segmentItem = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindBusSegment(view, (RouteLine.RouteSegment.RouteStep)segmentItem.tag);
            }
            
        } else if (type == TYPE_START || type == TYPE_END) {
            headerHeight += pointHeight;
            
            View view = adapter.views.get(index % adapter.views.size());
            
            updateArrows(view, currentIndex);
            
            bindPoiButton(view, (PoiItem)currentItem.tag);

            if (leftIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindPoiButton(view, (PoiItem)item.tag);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindPoiButton(view, (PoiItem)item.tag);
            }
            
        } else if (type == TYPE_HOME) {
            headerHeight += walkHeight + actionHeight;

            View view = adapter.views.get(index % adapter.views.size());
            
            updateArrows(view, currentIndex);
            
            bindPoiAction(view, (PoiItem)currentItem.tag);

            if (leftIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindPoiAction(view, (PoiItem)item.tag);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindPoiAction(view, (PoiItem)item.tag);
            }
            
        } else if (type == TYPE_LOCATION) {
            headerHeight += locationHeight + actionHeight;
            
            View view = adapter.views.get(index % adapter.views.size());
            
            updateArrows(view, currentIndex);

            // When no item is read back, item 0 is used in its place.
            if (currentItem == null) {
                currentItem = MapOverlays.getItemAt(mapView, key, 0);
            }
            
            // The item's title must hold a number; parseFloat throws NumberFormatException
            // otherwise, and this one distance is used for the neighbour bubbles too.
            float distance = Float.parseFloat(currentItem.getTitle());
            
            bindRoute(view, (PoiItem)currentItem.tag, distance);

            if (leftIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, leftIndex);
                view = adapter.views.get(leftIndex % adapter.views.size());
                updateArrows(view, leftIndex);
                bindRoute(view, (PoiItem)item.tag, distance);
            }

            if (rightIndex != -1) {
                MapItem item = MapOverlays.getItemAt(mapView, key, rightIndex);
                view = adapter.views.get(rightIndex % adapter.views.size());
                updateArrows(view, rightIndex);
                bindRoute(view, (PoiItem)item.tag, distance);
            }
        }
        
        // The map's bottom inset is only changed while this fragment is the activity's side page.
        if (activity.getSidePage() == this) {
            activity.setMapBottomInset(headerHeight);
        }
        
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        // The pager is sized to the bubble's content: for a POI this is poiHeight plus
        // actionHeight, and for TYPE_NONE, TYPE_LINE or any type with no branch it is 0.
        layoutParams.height = headerHeight;
    }
    
    public int getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
