/*
 * Shows a computed bus, drive or walk route as a numbered list of steps and draws it on the map on
 * request. Call showBusRoute, showDriveRoute or showWalkRoute first. Each sets routeType and the
 * route, builds a fresh StepAdapter over the shared steps list, and empties that list. onEnter
 * then fills steps from the route once and sets the header texts. Tapping a row or the second
 * button runs startNavigation, which places a marker per step, switches to the result page, draws
 * the whole route plus start and end markers, and highlights one step through showRouteStep.
 */
package app.quanera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.map.home.MapHomeActivity;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.GeoPoint2;
import com.mirora.MapItem;
import com.mirora.MapOverlays;
import com.mirora.MapSdk;
import com.mirora.TileListRequestAlt;
import com.mirora.busline.RouteLine.RouteSegment;
import com.mirora.busline.RouteLine.RouteSegment.RouteStep;

import app.ui.util.DescriptionFormatter;
import app.ui.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteResultFragment extends BaseFragment implements View.OnClickListener {

    /**
     * routeType takes one of these three values. It picks the DescriptionFormatter method used for
     * each step, and the header text and empty-route hint in onEnter.
     */
    public final static int ROUTE_TYPE_BUS = 0;
    public final static int ROUTE_TYPE_DRIVE = 1;
    public final static int ROUTE_TYPE_WALK = 2;
    public int routeType;
    /**
     * Stays null until a show*Route call; onEnter then shows a hint instead of steps.
     */
    public RouteSegment route = null;
    private LinearLayout.LayoutParams stepParams;
    TextView summaryText = null;
    TextView timeText = null;
    ListView stepList = null;
    /**
     * The adapter is built on this same list object, so addAll followed by notifyDataSetChanged
     * updates the ListView. Clearing it in show*Route makes onEnter refill it.
     */
    ArrayList<RouteStep> steps = new ArrayList<RouteStep>();
    StepAdapter stepAdapter = null;
    
    public RouteResultFragment(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = this.inflater.inflate(R.layout.route_result_main, container, false);
        // initViews must run before bindListeners, because bindListeners uses stepList.
        initViews();
        bindListeners();
        stepParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stepParams.rightMargin = MiscUtils.dpToPx(context, 12.0f);
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        summaryText = (TextView) view.findViewById(R.id.summary_text);
        timeText = (TextView) view.findViewById(R.id.time_text);
        stepList = (ListView) view.findViewById(R.id.step_list);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        stepList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ArrayAdapter reports the row position as the item id, so id is the tapped step's
                // index in steps. All three types pass it straight to startNavigation.
                switch(routeType){
                case ROUTE_TYPE_BUS:
                    startNavigation((int)id);
                    break;
                case ROUTE_TYPE_DRIVE:
                    startNavigation((int)id);
                    break;
                case ROUTE_TYPE_WALK:
                    startNavigation((int)id);
                    break;
                }                
            }
        });
    }

    @Override
    public void suspend() {
        super.suspend();
        if(stepList != null){
            // Scrolls the step list back to its first row when the page is suspended.
            stepList.setSelectionFromTop(0, 0);
        }
    }
    
    @Override
    public void onEnter() {
        super.onEnter();

        backButton.setText(R.string.page_route);
        secondButton.setText(R.string.start_navigation);
        secondButton.setVisibility(View.VISIBLE);
        secondButton.setOnClickListener(this);
        
        // Steps are loaded only while the list is empty, so re-entering the page without a new
        // show*Route call keeps the current list. stepAdapter must already exist, since show*Route
        // creates it.
        switch(routeType){
        case ROUTE_TYPE_BUS:
            if(steps.size() == 0){
                if(route != null){
                    steps.addAll(route.getSteps());
                    timeText.setText(route.getName() + " " + route.getEndTime());
                    stepAdapter.notifyDataSetChanged();
                    summaryText.setText(route.getSummary(context));
                }else{
                    summaryText.setText(R.string.query_hint7);
                }
                break;
            }
            break;
        case ROUTE_TYPE_DRIVE:
            if(steps.size() == 0){
                if(route != null){
                    steps.addAll(route.getSteps());
                    timeText.setText(route.getOriginName() + " " + route.getDestinationName());
                    stepAdapter.notifyDataSetChanged();
                    summaryText.setText(route.getStartPlace().name + " " + route.getEndPlace().name);
                }else{
                    summaryText.setText(R.string.query_hint8);
                }
            }
            break;
        case ROUTE_TYPE_WALK:
            if(steps.size() == 0){
                if(route != null){
                    steps.addAll(route.getSteps());
                    timeText.setText(route.getEntranceName());
                    stepAdapter.notifyDataSetChanged();
                    summaryText.setText(route.getStartPlace().name + " " + route.getEndPlace().name);
                }else{
                    summaryText.setText(R.string.query_hint9);
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // -1 starts at the first step and skips the zoom to a single step in startNavigation.
        if (v.getId() == R.id.btn2){
            switch(routeType){
            case ROUTE_TYPE_BUS:
                startNavigation(-1);
                break;
            case ROUTE_TYPE_DRIVE:
                startNavigation(-1);
                break;
            case ROUTE_TYPE_WALK:
                startNavigation(-1);
                break;
            }
        }

    }
    
    /**
     * Does nothing when there are no steps. A negative startAt still selects and highlights step
     * 0, but only startAt >= 0 also fits the map to that step.
     */
    private void startNavigation(int startAt){
        if(steps == null || steps.isEmpty()){
            return;
        }
        int startIndex = startAt < 0 ? 0 : startAt;
        List<MapItem> waypoints = new ArrayList<MapItem>();
        AnchoredBitmap busBitmap = AnchoredBitmapFactory.load(activity.getResources(), R.drawable.route_bus_start, 4);
        AnchoredBitmap railBitmap = AnchoredBitmapFactory.load(activity.getResources(), R.drawable.route_metro_start, 4);
        ArrayList<GeoPoint2> geoPoints = new ArrayList<GeoPoint2>();
        for(int i=0, count=steps.size(); i < count; i++){
            RouteStep step = steps.get(i);
            // 1: 没有上一段, 2: 没有下一段
            int anchor = 0;
            String description = null;
            // Bit 2 marks the last step and bit 1 the first. For three steps, anchor is 1, 0 and 2
            // in turn; a route with a single step gives 3.
            if(step.getNextStep() == null){
                anchor |= 2;
            }
            if(step.getPreviousStep() == null){
                anchor |= 1;
            }
            if(routeType == ROUTE_TYPE_BUS){
                description = DescriptionFormatter.getSegmentDescription(context, step, step.getPreviousStep(), step.getNextStep(), anchor).toString();
            }else if(routeType == ROUTE_TYPE_DRIVE){
                description = DescriptionFormatter.getRouteDescription(route, context, step, step.getNextStep(), anchor).toString();
            }else if(routeType == ROUTE_TYPE_WALK){
                description = DescriptionFormatter.getBusDescription(route, context, step, step.getNextStep(), anchor).toString();
            }
            AnchoredBitmap bitmap = null;
            // Steps of type 1 get the metro start image; every other type gets the bus image.
            if(step.getType() == 1){
                bitmap = railBitmap;
            }else{
                bitmap = busBitmap;
            }
            MapItem waypoint = new MapItem(MapSdk.toMap(step.getStartPoint()), bitmap, bitmap, description.toString());
            waypoint.tag = step;
            // A step gets a marker only when its start point converts to a non-null map point. Its
            // line points are still added to the full route either way.
            if(MapSdk.toMap(step.getStartPoint()) != null){
                waypoints.add(waypoint);
            }
            geoPoints.addAll(MapSdk.toMapList(step.getGeoPoints()));
        }
        // The page is switched before the markers are shown, with the marker at startIndex passed
        // as the selected one.
        activity.getRoutePage().showNearbyResult(getString(R.string.page_route), null, 1);
        activity.showPage(R.id.NearbyResultContainer);
        MapOverlays.showItemList(activity.getMapView(), waypoints, startIndex, null, "route_result", 1);
        activity.setPageData(R.id.NearbyResultContainer, "route_result", true);
        
        AnchoredBitmap startBitmap = AnchoredBitmapFactory.load(activity.getResources(), R.drawable.route_start, 5);
        AnchoredBitmap endBitmap = AnchoredBitmapFactory.load(activity.getResources(), R.drawable.route_end, 5);
        // The start and end markers share the "route_start_end" layer name and differ only in the
        // last argument.
        MapItem item = new MapItem(MapSdk.toMap(route.getStartPlace().location), startBitmap, startBitmap, "start");
        MapOverlays.showOverlay("route_start_end", activity.getMapView(), item, 0);
        item = new MapItem(MapSdk.toMap(route.getEndPlace().location), endBitmap, endBitmap, "end");
        MapOverlays.showOverlay("route_start_end", activity.getMapView(), item, 4);
        // Fits the map to the chosen step's start and the next step's start. For the last step, it
        // uses the end marker's position instead; with 5 steps and startAt 4, the second point is
        // the end place.
        if(startAt >= 0){
            ArrayList<GeoPoint2> temp2 = new ArrayList<GeoPoint2>();
            temp2.add(MapSdk.toMap(steps.get(startAt).getStartPoint()));
            if(startAt + 1 < steps.size()){
                temp2.add(MapSdk.toMap(steps.get(startAt + 1).getStartPoint()));
            }else{
                temp2.add(item.getPosition());
            }
            MapOverlays.fitPointsOnMap(activity.getMapView(), temp2, temp2.get(0));
        }
        // 在地图上画出所有路线
        TileListRequestAlt request = new TileListRequestAlt(geoPoints, "route_result");
        request.setOption(12);
        activity.getMapView().addOverlay(request);
        // The highlight is added after the full route overlay, so it goes onto the map later.
        showRouteStep(startIndex);
        // A single refresh after all overlays have been added.
        activity.getMapView().refresh();
    }

    /**
     * 画出路线中的一段
     */
    public void showRouteStep(int stepIndex){
        ArrayList<GeoPoint2> geoPoints = new ArrayList<GeoPoint2>();
        // Reads steps from route, not from the field. stepIndex must be a valid index in that
        // list.
        ArrayList<RouteStep> steps = route.getSteps();
        RouteStep step = steps.get(stepIndex);
        geoPoints.addAll(MapSdk.toMapList(step.getGeoPoints()));
        // Adding the next step's start point closes the gap between this step's line and the next
        // one.
        if(steps.size() > stepIndex + 1){
            // 加上下一段的起点
            geoPoints.add(MapSdk.toMap(steps.get(stepIndex + 1).getStartPoint()));
        }
        // The previous "route_step" layer is removed first, so only one step is highlighted at a
        // time.
        MapOverlays.removeLayer(activity.getMapView(), "route_step");
        if(!geoPoints.isEmpty()){
            TileListRequestAlt request = new TileListRequestAlt(geoPoints, "route_step");
            request.setOption(12);
            request.applyOption(context.getResources().getColor(R.color.road_highlight));
            activity.getMapView().addOverlay(request);
        }
    }
    public void showBusRoute(RouteSegment route_){
        // stepList is used here, so this must run after onCreateView. The adapter is attached
        // before the list is cleared; onEnter notifies it once it refills.
        routeType = ROUTE_TYPE_BUS;
        stepAdapter = new StepAdapter(activity, steps);
        stepAdapter.route = route_;
        stepList.setAdapter(stepAdapter);
        route = route_;
        steps.clear();
    }
    public void showDriveRoute(RouteSegment route_){
        routeType = ROUTE_TYPE_DRIVE;
        stepAdapter = new StepAdapter(activity, steps);
        stepAdapter.route = route_;
        stepList.setAdapter(stepAdapter);
        route = route_;
        steps.clear();
    }
    public void showWalkRoute(RouteSegment route_){
        routeType = ROUTE_TYPE_WALK;
        stepAdapter = new StepAdapter(activity, steps);
        stepAdapter.route = route_;
        stepList.setAdapter(stepAdapter);
        route = route_;
        steps.clear();
    }
    
    /** 列表项适配器 */
    class StepAdapter extends ArrayAdapter<RouteStep> {
        private static final int ITEM_LAYOUT = R.layout.route_busline_step_item;
        private LayoutInflater inflater;
        /**
         * Set by the show*Route methods and passed to the drive and walk formatters. getView's
         * local variable of the same name shadows it, hence this.route.
         */
        RouteSegment route;
        public StepAdapter(Context context, ArrayList<RouteStep> objects) {
            super(context, ITEM_LAYOUT, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            if (item == null) {
                item = inflater.inflate(ITEM_LAYOUT, parent, false);
            }
            // This local holds one step, not the route; it shadows the route field.
            RouteStep route = getItem(position);
            TextView textView = (TextView) item.findViewById(R.id.description);
            // Uses the same first and last bits as startNavigation, so the list text matches the
            // marker text.
            int anchor = 0;
            String description = null;
            if(route.getNextStep() == null){
                anchor |= 2;
            }
            if(route.getPreviousStep() == null){
                anchor |= 1;
            }
            if(routeType == ROUTE_TYPE_BUS){
                description = 
                        DescriptionFormatter.getSegmentDescription(context, route, route.getPreviousStep(), route.getNextStep(), anchor).toString();
            }else if(routeType == ROUTE_TYPE_DRIVE){
                description = 
                        DescriptionFormatter.getRouteDescription(this.route, context, route, route.getNextStep(), anchor).toString();
            }else if(routeType == ROUTE_TYPE_WALK){
                description = 
                        DescriptionFormatter.getBusDescription(this.route, context, route, route.getNextStep(), anchor).toString();
            }
            // Positions start at 0, so the first row reads "1. " followed by its description.
            textView.setText((position+1) + ". " + description);
            return item;
        }
    }
}
