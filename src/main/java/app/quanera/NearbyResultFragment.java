/*
 * Shows a single search result on the map and sets up the map controls for that view.
 * showNearbyResult clears the map, drops a marker when the item has a location, and records the
 * result type. onEnter later reads that type to label the back button, so call showNearbyResult
 * before the page is entered for the label to match. Suspending the page sets follow mode 0.
 */
package app.quanera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.home.MapHomeActivity;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.MapItem;
import com.mirora.MapOverlays;
import com.mirora.poi.PoiItem;

public class NearbyResultFragment extends BaseFragment {

    public static final int TYPE_HOME = 0;
    public static final int TYPE_ROUTE = 1;
    public static final int TYPE_NEARBY = 2;

    private int resultType;

    public NearbyResultFragment(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public void setup(Bundle bundle) {
        super.setup(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.nearby_result_fragment, container, false);
        // Unlike SelectPointFragment, which has no parent, this page takes the city page as its
        // parent.
        parent = activity.getCityPage();
        loaded = true;
        initViews();
        bindListeners();
        return view;
    }

    @Override
    public void suspend() {
        super.suspend();
        resetState();

        activity.setFollowMode(0);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        activity.getSourceButton().setVisibility(View.GONE);
        activity.getLayerPanel().setVisibility(View.GONE);
        activity.getSwitchButton().setVisibility(View.VISIBLE);
        activity.getFavoriteButton().setVisibility(View.GONE);
        activity.getLayerPanel().setVisibility(View.GONE);

        activity.updateBottomPadding(0);

        // TYPE_HOME labels the back button nearby; TYPE_ROUTE, TYPE_NEARBY and any other value
        // show current_location.
        if (resultType == TYPE_HOME) {
            backButton.setText(R.string.nearby);
        } else {
            backButton.setText(R.string.current_location);
        }
        activity.resumeLocationUpdates();
        activity.setMode(MapHomeActivity.MapMode.UNSPECIFIED);
        activity.getHomePage().saveHomeLocation();
    }

    @Override
    public void onLeave() {
        super.onLeave();
        clearHighlight();
    }

    @Override
    public void goBack() {
        super.goBack();

        if (!activity.containsPage(getId())) {
        }
    }

    public void showNearbyResult(String query, PoiItem item, int resultType) {
        // The map is cleared even when the item or its location is null, so such a call leaves no
        // marker at all.
        activity.getMapView().getMapView().clear();
        if (item != null && item.location != null) {
            // One anchored bitmap serves both marker states. The result is shown under the overlay
            // name result_map_nearby, with the PoiItem kept as the marker's tag.
            AnchoredBitmap bitmap = AnchoredBitmapFactory.load(getResources(), R.drawable.ic_focus_result, 5);
            MapItem mapItem = new MapItem(item.location, bitmap, bitmap,  item.name);
            mapItem.tag = item;
            MapOverlays.showOverlay("result_map_nearby", activity.getMapView(), mapItem, 0);
        }
        this.resultType = resultType;
    }

    private void clearHighlight() {
    }

    private void resetState() {
    }

    static class ResultRecord {
        String name;
    }
}
