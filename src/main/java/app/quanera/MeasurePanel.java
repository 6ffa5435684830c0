/*
 * Lets the user measure a path on the map point by point, showing the running total in a bubble
 * above the last marker. Each marker's title holds the cumulative distance up to it as a string,
 * so addPoint extends the total from the last marker and removeLastPoint reads the previous total
 * back instead of recomputing. markers and points grow and shrink together, and the line is
 * rebuilt from the whole points list after each change. onEnter turns the second button into undo
 * and, guarded by buttonAttached, inserts a clear button beside it.
 */
package app.quanera;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.home.MapHomeActivity;

import app.ui.util.MiscUtils;
import app.ui.util.OverlayHelper;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.GeoPoint2;
import com.mirora.MapItem;
import com.mirora.MapOverlays;
import com.mirora.TileListRequestAlt;

import java.util.ArrayList;
import java.util.List;

public class MeasurePanel extends BaseFragment implements View.OnClickListener {

    /**
     * Button added next to the second button; removes the last point.
     */
    private Button clearButton;

    /**
     * Layout params for adding the clear button.
     */
    private LinearLayout.LayoutParams buttonParams;

    /**
     * The measurement points.
     */
    private List<MapItem> markers = new ArrayList<MapItem>();

    /**
     * The coordinates for the measurement points.
     */
    private List<GeoPoint2> points = new ArrayList<GeoPoint2>();

    /**
     * The total distance.
     */
    private double totalDistance = 0;

    /**
     * True if the clear button still has to be added next to the second
     * button.
     */
    private boolean buttonAttached = true;

    /**
     * The bubble page that displays the current distance.
     */
    private ViewGroup panelView;

    /**
     * The text view that displays the current distance.
     */
    private TextView distanceText;

    /**
     * Inflated on first use and reused afterwards; distanceText is only set here, so showDistance
     * must call this before writing the text.
     */
    private ViewGroup ensurePanelView() {
        if (panelView == null) {
            panelView = (ViewGroup) activity.getLayoutInflater()
                    .inflate(R.layout.measure_distance, null);
            distanceText = (TextView) panelView
                    .findViewById(R.id.name);
        }
        return panelView;
    }

    /**
     * Always returns true. With marker titles "0" and "120.5" and a new point 30 away from the
     * last one, the new total is 150.5 and becomes the new marker's title.
     */
    public boolean addPoint(GeoPoint2 point) {
        String overlayId = "measure_distance";
        String styleId = "measure_distance";

        AnchoredBitmap markerIcon = AnchoredBitmapFactory.load(
                context.getResources(),
                R.drawable.common_map_position_selection,
                4);
        if (markers.isEmpty()) {
            totalDistance = 0;
        } else {
            MapItem p1 = markers.get(markers.size() - 1);
            // Parsing works because every title in markers is written by String.valueOf of a
            // double in this class.
            totalDistance = Double.parseDouble(p1.getTitle())
                    + GeoPoint2.distance(p1.getPosition(), point);
        }
        MapItem marker = new MapItem(point, markerIcon, markerIcon,
                String.valueOf(totalDistance));
        showDistance(marker, totalDistance);

        // Both lists are appended together so index i refers to the same point in each;
        // removeLastPoint relies on this.
        markers.add(marker);
        points.add(point);
        MapOverlays.showOverlay(overlayId, activity.getMapView(), marker,
                4);
        // The line overlay is built from the full list of points, so it always spans every point
        // in order.
        TileListRequestAlt tile = new TileListRequestAlt(points, styleId);
        activity.getMapView().setStyleUrl(styleId);
        activity.getMapView().addOverlay(tile);
        activity.getMapView().refreshPadding();
        return true;
    }

    private void showDistance(MapItem anchor, double distance) {
        String distanceStr = MiscUtils.formatDistance(context, distance);
        ViewGroup panelView = ensurePanelView();
        distanceText.setText(distanceStr);
        OverlayHelper.showBubble(activity.getMapView(), anchor, panelView);
    }

    /**
     * Returns false when there was nothing to remove or the only point was removed, true when
     * points remain.
     */
    private boolean removeLastPoint() {
        String overlayId = "measure_distance";
        String styleId = "measure_distance";

        if (markers.isEmpty()) {
            return false;
        }
        markers.remove(markers.size() - 1);
        points.remove(points.size() - 1);

        // Removing the only point clears the bubble and the measure layer instead of drawing a
        // line from nothing.
        if (markers.isEmpty()) {
            totalDistance = 0;
            OverlayHelper.hideBubble(activity.getMapView());
            activity.getMapView().setStyleUrl(styleId);
            MapOverlays.removeLayer(activity.getMapView(), overlayId);
            return false;
        }
        
        // Update the distance
        MapItem anchor = markers.get(markers.size() - 1);
        // The new last marker already carries the total up to itself: removing the third of titles
        // "0", "120.5", "150.5" brings the total back to 120.5.
        totalDistance = Double.parseDouble(anchor.getTitle());
        showDistance(anchor, totalDistance);

        // Update the lines and markers
        MapOverlays.hasItemAt(activity.getMapView(), overlayId, -1);
        TileListRequestAlt tile = new TileListRequestAlt(points, styleId);
        activity.getMapView().setStyleUrl(styleId);
        activity.getMapView().addOverlay(tile);
        return true;
    }

    /**
     * Unlike removeLastPoint, this also restores the back button text.
     */
    private void resetMeasure() {
        String overlayId = "measure_distance";
        activity.getMapView().setStyleUrl(overlayId);
        markers.clear();
        points.clear();
        MapOverlays.removeLayer(activity.getMapView(), overlayId);
        activity.getMapView().refreshPadding();
        totalDistance = 0;
        OverlayHelper.hideBubble(activity.getMapView());
        backButton.setText(R.string.backpage);
    }

    public MeasurePanel(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public void setup(Bundle args) {
        super.setup(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.measure, container, false);
        // The clear button is built in code and given the result list button id, which is what
        // onClick checks to tell it apart from undo.
        clearButton = new Button(activity);
        clearButton.setId(R.id.result_list_button);
        clearButton.setText(R.string.measure_clear);
        clearButton.setBackgroundResource(R.drawable.btn_small_blue);
        clearButton.setOnClickListener(this);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        clearButton.setTextColor(getResources().getColor(R.color.btn_plain_ok));
        buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 12 dp right margin spaces the clear button from its neighbour.
        buttonParams.rightMargin = MiscUtils.dpToPx(context, 12);

        loaded = true;
        initViews();
        bindListeners();
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
    }

    public void onLayoutChanged() {
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Puts the activity in distance measuring mode, hides the source, favorite, switch and
        // layer controls and turns off follow mode.
        activity.setMode(MapHomeActivity.MapMode.MEASURE_DISTANCE);
        activity.getSourceButton().setVisibility(View.GONE);
        activity.getFavoriteButton().setVisibility(View.GONE);
        activity.getSwitchButton().setVisibility(View.GONE);
        activity.getLayerPanel().setVisibility(View.GONE);
        activity.setFollowMode(0);
        activity.resumeLocationUpdates();
        backButton.setText(R.string.backpage);

        // On re-entry the bubble is shown again from the stored total, or hidden if no point was
        // kept.
        if (markers.isEmpty()) {
            OverlayHelper.hideBubble(activity.getMapView());
        } else {
            MapItem p1 = markers.get(markers.size() - 1);
            showDistance(p1, totalDistance);
        }
        
        activity.updateBottomPadding(View.GONE);
        if (buttonAttached) {
            ViewGroup container = (ViewGroup) secondButton.getParent();
            // Removing first means the button is never added twice to the same container.
            container.removeView(clearButton);
            container.addView(clearButton, buttonParams);
            buttonAttached = false;
        }
        secondButton.setBackgroundResource(R.drawable.btn_small_blue);
        secondButton.setText(R.string.measure_undo);
        secondButton.setVisibility(View.VISIBLE);

        // Re-pointing the listener here is what makes the second button act as undo.
        secondButton.setOnClickListener(this);
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }

    /**
     * The clear button, which carries the result list button id, resets the whole measurement.
     * Every other click, such as the undo button, removes only the last point.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.result_list_button: {
            resetMeasure();
            break;
        }
        default: {
            removeLastPoint();
            activity.getMapView().refreshPadding();
            break;
        }
        }
    }

    @Override
    public void suspend() {
        super.suspend();
        // Marks the clear button for re-insertion on the next onEnter.
        buttonAttached = true;
    }

    @Override
    public void goBack() {
        // The clear button leaves the container and buttonAttached is set so onEnter adds it
        // again; the measurement is reset after the base goBack.
        ViewGroup container = (ViewGroup) secondButton.getParent();
        container.removeView(clearButton);
        buttonAttached = true;
        super.goBack();
        resetMeasure();
    }
}
