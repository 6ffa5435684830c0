/*
 * Handles a long press on the map while the screen is in HOME mode: on the UI thread it hides the
 * layer panel, stops follow or compass tracking, looks up a label for the pressed point and sets
 * that point and its text as the home page's location. Presses in any other mode are ignored.
 */
package app.map.home;

import android.text.TextUtils;
import android.view.View;

import com.mirora.GeoPoint2;
import com.mirora.MapLayout.OverlayLongClickListener;
import com.mirora.support.ListenerRegistry;

class ReverseGeocodeCallback implements OverlayLongClickListener {
    final MapHomeActivity activity;

    ReverseGeocodeCallback(MapHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLongClick(ListenerRegistry source, final GeoPoint2 target) {
        if (MapHomeActivity.MapMode.HOME.equals(activity.mode)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.layerPanel.setVisibility(View.GONE);
                    // Follow and compass modes are reset, so the camera does not jump back to the
                    // user's position after a point is picked.
                    if (activity.followMode == MapHomeActivity.MODE_COMPASS
                            || activity.followMode == MapHomeActivity.MODE_FOLLOW) {
                        activity.resetLocationFollow();
                    }
                    String label = activity.mapView
                            .getLabel(target);
                    // With no label, the marker text is followed by the coordinates at three
                    // decimals, so latitude 30.27412 and longitude 120.15531 give
                    // (30.274,120.155).
                    if (TextUtils.isEmpty(label)) {
                        activity.getHomePage().setHomeLocation(
                                target,
                                activity.getString(R.string.map_location_marker_map)
                                        + " ("
                                        + String.format("%.3f", target.latitude)
                                        + ","
                                        + String.format("%.3f", target.longitude) + ")");
                    } else {
                        // With a label, the text comes from the reverse-result string with the
                        // label filled in.
                        activity.getHomePage()
                                .setHomeLocation(
                                        target,
                                        activity.getString(R.string.map_address_reverse_result,
                                                label));
                    }
                }

            });
        }
    }
}
