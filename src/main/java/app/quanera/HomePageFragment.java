/*
 * Home page of the map screen. On each entry it resumes location updates, sets which of the
 * activity's buttons and panels show, switches the activity to HOME mode, restores overlays and
 * refreshes the map. setHomeLocation draws a marker in a fixed overlay layer, keeps that layer
 * name in pendingLocation and hands it to the activity. saveHomeLocation later removes that layer
 * and clears the name.
 */
package app.quanera;

import android.os.Bundle;
import android.text.TextUtils;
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

public class HomePageFragment extends BaseFragment {
    /**
     * Name of the overlay layer holding the chosen home marker. It is null before any selection
     * and empty after saveHomeLocation has removed the layer.
     */
    private String pendingLocation = null;


    public HomePageFragment(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public void setup(Bundle savedInstanceState) {
        super.setup(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.page_home, container, false);
        parent = activity.getBusPage();
        loaded = true;
        initViews();
        bindListeners();
        return view;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        activity.resumeLocationUpdates();
        // Reassigned on each entry, because the bus page returned by the activity may have changed
        // since onCreateView.
        parent = activity.getBusPage();
        activity.getLayerPanel().setVisibility(View.GONE);
        activity.getSourceButton().setVisibility(View.VISIBLE);
        activity.getFavoriteButton().setVisibility(View.VISIBLE);
        activity.getSwitchButton().setVisibility(View.GONE);
        activity.setSidePage(this);
        activity.setMode(MapHomeActivity.MapMode.HOME);
        activity.getHistoryPage().setVisibility(View.GONE);
        activity.updateBottomPadding(0);
        activity.restoreOverlays();
        // Refresh runs last so the redraw follows every visibility and overlay change made above.
        activity.getMapView().refresh();
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }

    public void saveHomeLocation() {
        // Removal is skipped when no layer was set or the name is the literal my_location. Setting
        // the name to empty afterwards makes a repeated call do nothing.
        if (!TextUtils.isEmpty(pendingLocation) && !"my_location".equals(pendingLocation)) {
            MapOverlays.removeLayer(activity.getMapView(), pendingLocation);
            pendingLocation = "";
        }
    }

    public void setHomeLocation(GeoPoint2 location, String name) {
        PoiItem item = new PoiItem();
        item.location = location;
        item.name = name;

        AnchoredBitmap sourceIcon = AnchoredBitmapFactory.load(getResources(), R.drawable.map_user_select_start, 5);
        // The same anchored icon serves as both bitmaps of the map item.
        MapItem icon = new MapItem(location, sourceIcon, sourceIcon, name);
        // The tag carries a PoiItem with the same point and name, so code handling the marker can
        // read them back.
        icon.tag = item;
        String layerName = "select_point_home";
        MapOverlays.showOverlay(layerName, activity.getMapView(), icon, 0);
        pendingLocation = layerName;
        // The layer name is stored with the activity under this page's id.
        activity.setPageData(getId(), layerName, true);
    }
}
