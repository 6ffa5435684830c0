/*
 * Shows one bus line as a numbered list of its stations and can draw that line on the map.
 * setBusLine stores the segment and copies the station names into itemNames for the adapter. When
 * a station name is given, it resolves that name to a row to highlight and scroll to on the next
 * onEnter. Tapping a row, or the second bottom-bar button, builds one map marker per station,
 * switches the activity to the nearby-result page with those markers, and overlays the line's full
 * point list as a route.
 */
package app.quanera;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.map.home.MapHomeActivity;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.GeoPoint2;
import com.mirora.MapItem;
import com.mirora.MapOverlays;
import com.mirora.MapSdk;
import com.mirora.TileListRequestAlt;
import com.mirora.busline.BuslineResult;
import com.mirora.support.ListenerRegistry;

import java.util.ArrayList;

public class BusLineFragment extends BaseFragment implements View.OnClickListener {

    private BusStopAdapter adapter;

    private ArrayList<CharSequence> itemNames = new ArrayList<CharSequence>();
    // 被选中的项目索引
    private int selectedIndex = -1;
    // 延迟滚动到的索引
    private int pendingScrollIndex = -1;

    private TextView titleView = null;

    private TextView nameView = null;

    private TextView infoView = null;

    private ListView listView = null;

    /**
     * The segment currently shown; onEnter and selectByName read it without a null check, so
     * setBusLine with a non-null line must come first.
     */
    private BuslineResult.Segment busLineResult = null;

    public BusLineFragment(MapHomeActivity mapHomeActivity) {
        super(mapHomeActivity);
    }

    @Override
    public void setup(Bundle savedInstanceState) {
        super.setup(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container is this page, passed in by setup; attachToRoot is false because setup adds the
        // returned view itself. initViews must precede bindListeners, which uses listView.
        view = this.inflater.inflate(R.layout.busline, container, false);
        initViews();
        bindListeners();

        adapter = new BusStopAdapter(context);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // The base onEnter has just hidden the second button, so it is shown again here as the
        // show-on-map control, with this page as its click listener.
        secondButton.setVisibility(View.VISIBLE);
        secondButton.setText(R.string.show_busline_on_the_map);
        secondButton.setOnClickListener(this);

        nameView.setText(getString(R.string.bus_line_distance, busLineResult.formatDistance(activity)));
        titleView.setText(busLineResult.getName());
        if (!TextUtils.isEmpty(busLineResult.getDirection())) {
            infoView.setText(getString(R.string.busline_to, busLineResult.getDirection()));
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }

        backButton.setText(getString(R.string.back_to_busline_list));
        // The scroll is reset only when resumed is true: to the station resolved from the name
        // given to setBusLine, or otherwise to the top.
        if (resumed) {
            // 根据点击项目滚动到指定位置
            if (pendingScrollIndex != -1) {
                scrollToSelected(pendingScrollIndex);
            } else {
                scrollToPosition(0, 0);
            }
        }
    }

    /**
     * Posted with a 200 ms delay on the activity's UI handler, so the position is set after the
     * current work on that thread; offset is the pixel gap from the list top.
     */
    void scrollToPosition(final int position, final int offset) {
        activity.getUiHandler().postDelayed(new Runnable() {
            public void run() {
                listView.setSelectionFromTop(position, offset);
            }
        }, 200);
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = (TextView) view.findViewById(R.id.title_view);
        nameView = (TextView) view.findViewById(R.id.busline_distance_view);
        infoView = (TextView) view.findViewById(R.id.busline_info_view);
        listView = (ListView) view.findViewById(R.id.list_view);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tapped row index doubles as the station index, since the rows follow station
            // order.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showOnMap(position);
                activity.setPageData(R.id.NearbyResultContainer, "busline", true);
            }
        });
    }

    public void setBusLine(BuslineResult.Segment busLine) {
        setBusLine(busLine, -1);
    }

    public void setBusLine(BuslineResult.Segment busLine, int index) {
        setBusLine(busLine, index, null);
    }

    /**
     * A null line is ignored and leaves the previous line in place. The adapter must already
     * exist, so this works only after setup; selectByName runs after busLineResult is assigned
     * because it searches the new line's stations.
     */
    public void setBusLine(BuslineResult.Segment busLine, int index, String name) {
        if (busLine == null) {
            return;
        }
        this.busLineResult = busLine;
        this.selectedIndex = index;
        selectByName(name);
        itemNames.clear();
        ArrayList<BuslineResult.Station> stations = busLine.getStations();
        for (int i = 0, size = stations.size(); i < size; i++) {
            BuslineResult.Station s = stations.get(i);
            itemNames.add(s.getName());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears any earlier highlight and pending scroll first, so a null name leaves the list
     * unhighlighted and onEnter scrolls to the top.
     */
    public void selectByName(String name) {
        // 选择一个特定的站点
        pendingScrollIndex = -1;
        adapter.setHighlightIndex(-1);
        if (name != null) {
            pendingScrollIndex = findPosition(name, busLineResult.getStations());
        }
    }

    /**
     * Rebuilds every station marker on each call. index is the station to select; -1 selects none,
     * which leaves selectedGeoPoint null and the zoom unchanged.
     */
    private void showOnMap(int index) {
        if (busLineResult == null) {
            return;
        }
        ArrayList<MapItem> mapItems = new ArrayList<MapItem>();
        GeoPoint2 selectedGeoPoint = null;
        if (busLineResult.getStations() != null) {
            AnchoredBitmap startMarker = AnchoredBitmapFactory.load(activity.getResources(),
                    R.drawable.icon_map_start, 5);
            AnchoredBitmap endMarker = AnchoredBitmapFactory.load(activity.getResources(),
                    R.drawable.icon_map_end, 5);
            AnchoredBitmap middleMarker = AnchoredBitmapFactory.load(activity.getResources(),
                    R.drawable.icon_map_small_middle, 4);
            AnchoredBitmap middleFocusedMarker = AnchoredBitmapFactory.load(activity.getResources(),
                    R.drawable.icon_map_small_focused, 4);

            for (int i = 0, size = busLineResult.getStations().size(); i < size; i++) {
                final BuslineResult.Station station = busLineResult.getStations().get(i);
                GeoPoint2 pt = MapSdk.toMap(station.getLocation());
                final MapItem mapItem;
                // The first station gets the start icon, the last gets the end icon, and the
                // others get the small pair whose second bitmap is the focused form. A one-station
                // line gets only the start icon because the first test wins.
                if (i == 0) {
                    mapItem = new MapItem(pt, startMarker, startMarker, station.getName());
                } else if (i == size - 1) {
                    mapItem = new MapItem(pt, endMarker, endMarker, station.getName());
                } else {
                    mapItem = new MapItem(pt, middleMarker, middleFocusedMarker, station.getName());
                }
                if (i == index) {
                    selectedGeoPoint = pt;
                }
                // The station is kept as the item's tag; tapping the marker attaches that item as
                // the busline overlay and flags the nearby-result page, the same way a list tap
                // does.
                mapItem.tag = station;
                mapItem.addItem(new MapItem.ItemListener() {

                    @Override
                    public void onItemEvent(ListenerRegistry listenerRegistry) {
                        MapOverlays.attachOverlay(activity.getMapView(), "busline", mapItem);
                        activity.setPageData(R.id.NearbyResultContainer, "busline", true);
                    }

                });
                mapItems.add(mapItem);
            }
        }

        activity.getRoutePage().showNearbyResult(getString(R.string.transit), null, 2);
        activity.showPage(R.id.NearbyResultContainer);
        // The markers are handed over with the selected index and point under the busline key;
        // zoom 15 is applied only when a real station was chosen.
        MapOverlays.showItemList(activity.getMapView(), mapItems, index, selectedGeoPoint, "busline", 1);
        if (index >= 0) {
            activity.getMapView().setZoom(15);
        }
        // The line is drawn along its full point list, whatever index was selected.
        TileListRequestAlt tileListRequest = new TileListRequestAlt(MapSdk.toMapList(busLineResult.getPoints()), "route_result");
        tileListRequest.setOption(12);
        activity.getMapView().addOverlay(tileListRequest);
    }

    /**
     * Handles only clicks from the btn2 view and shows the whole line with no station selected.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn2) {
            // 显示路线图
        	showOnMap(-1);
            activity.setPageData(R.id.NearbyResultContainer, "busline", true);
        }
    }
    
    public BuslineResult.Segment getBusLine() {
        return busLineResult;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    class BusStopAdapter extends BaseAdapter {

        int highlightIndex = -1;

        public BusStopAdapter(Context context) {
        }

        public final void setHighlightIndex(int highlightIndex) {
            this.highlightIndex = highlightIndex;
        }

        @Override
        public int getCount() {
            return itemNames.size();
        }

        @Override
        public Object getItem(int position) {
            return itemNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bus_station_row, parent, false);
                viewHolder = new RowViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.format_icon);
                viewHolder.label = (TextView) convertView.findViewById(R.id.format_label);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RowViewHolder)convertView.getTag();
            }
            // Rows show a 1-based number with the station name, so position 0 is displayed as 1.
            String txt = getString(R.string.bus_station_name, position + 1, (String) getItem(position));
            
            // end is one character before the first place the name occurs in txt. For a formatted
            // row such as "12 Main", the name starts at 3 and end is 2, so only "12" is tinted
            // gray. The highlighted row is tinted blue across its whole text instead.
            int end = txt.indexOf((String) getItem(position)) - 1;

            SpannableStringBuilder style = new SpannableStringBuilder(txt);
            if (position == highlightIndex) {
                style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), 0,
                        txt.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.bus_gray)), 0, end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            viewHolder.label.setText(style);
            return convertView;
        }
    }
    
    public static class RowViewHolder {
        public ImageView icon;
        public TextView label;
    }
    
    public static class RowLayoutHolder {
        public RelativeLayout leftLayout;
        public RelativeLayout rightLayout;
    }

    // 按站名查找车站序号，找不到返回 -1
    private int findPosition(String name, ArrayList<BuslineResult.Station> stations) {
        // Returns the matching station's sequence value. An exact name match is tried first; only
        // if none is found is the name stripped and compared again.
        for (BuslineResult.Station station : stations) {
            if (name.equals(station.getName())) {
                return station.getSequence();
            }
        }

        // Only one cleanup applies. The first bracketed suffix form present is removed; when
        // neither bracketed form occurs, both bare suffix strings are removed. For example, a
        // station name followed by BUS_STOP_FULL is reduced to the station name alone.
        final String BUS_STOP_FULL = "(\u516c\u4ea4\u7ad9)";
        final String BUS_STOP_HALF = "\uff08\u516c\u4ea4\u7ad9\uff09";

        if (name.contains(BUS_STOP_FULL)) {
            name = name.replace(BUS_STOP_FULL, "");
        } else if (name.contains(BUS_STOP_HALF)) {
            name = name.replace(BUS_STOP_HALF, "");
        } else {
            // 去掉公交站
            name = name.replace("\u516c\u4ea4\u7ad9", "").replace("\u516c\u8f66\u7ad9", "");
        }

        // 精确搜索
        for (BuslineResult.Station station : stations) {
            String name2 = station.getName();
            if (name.equals(name2)) {
                return station.getSequence();
            }
        }

        return -1;
    }

    /**
     * Negative indexes, such as the -1 from a failed name lookup, do nothing. The highlight takes
     * effect through notifyDataSetChanged, and the scroll targets the row above so the highlighted
     * row sits second: index 5 scrolls to 4, while 0 stays 0.
     */
    private void scrollToSelected(int index) {
        if (index < 0) {
            return;
        }
        adapter.setHighlightIndex(index);
        adapter.notifyDataSetChanged();

        if (index >= 1) {
            index--;
        }
        scrollToPosition(index, 0);

    }

}
