/*
 * Lets the user pick a start or end point on the map. setSelectionMode clears the map, brings this
 * page onto the stack and stores the mode. showSelectedPoint then marks the chosen point and saves
 * the overlay name as page data. Entering the page puts the map into click-select mode with
 * following turned off.
 */
package app.quanera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.home.MapHomeActivity;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.GeoPoint2;
import com.mirora.MapItem;
import com.mirora.MapOverlays;
import com.mirora.poi.PoiItem;

public class SelectPointFragment extends BaseFragment {

    private int selectionMode;

    public SelectPointFragment(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public void setup(Bundle bundle) {
        super.setup(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.selectpoint_fragment, container, false);
        parent = null;
        loaded = true;
        initViews();
        bindListeners();

        return view;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        activity.getFavoriteButton().setVisibility(View.VISIBLE);
        activity.getLayerPanel().setVisibility(View.GONE);
        activity.getSwitchButton().setVisibility(View.GONE);
        activity.getSourceButton().setVisibility(View.GONE);

        activity.updateBottomPadding(View.GONE);

        activity.setFollowMode(0);
        activity.getLayerPanel().setVisibility(View.GONE);
        activity.resumeLocationUpdates();
        activity.setMode(MapHomeActivity.MapMode.CLICK_SELECT_POINT);
        activity.getHomePage().saveHomeLocation();
        backButton.setText(R.string.select_point);
        secondButton.setVisibility(View.GONE);
    }

    public void setSelectionMode(int mode) {
        activity.getMapView().getMapView().clear();
        // Clearing the map before the page is shown removes any marker from an earlier pick.
        activity.showPageOnStack(getId(), true);
        this.selectionMode = mode;
    }

    public void showSelectedPoint(GeoPoint2 location, String name) {
        PoiItem item = new PoiItem();
        item.location = location;
        item.name = name;
        item.distance = 12;

        AnchoredBitmap anchoredBitmap = AnchoredBitmapFactory.load(
                getResources(), R.drawable.ic_poi, 5);
        // The same bitmap is used for both marker states, and the PoiItem is kept as the marker's
        // tag.
        MapItem selectPointItem = new MapItem(location, anchoredBitmap, anchoredBitmap, name);
        selectPointItem.tag = item;
        // Mode 1 selects select_point_end; 0 or any other value gives select_point_start. Call
        // setSelectionMode first, since the field starts at 0.
        String overlayName =  selectionMode == 1 ?
        		"select_point_end" : "select_point_start";
		MapOverlays.showOverlay(overlayName, activity.getMapView(),
        		selectPointItem, 0);
		// Stores the chosen overlay name as this page's data.
		activity.setPageData(getId(), overlayName, true);
    }
}
