/*
 * Shows a map item's info bubble in the map layout's bubble overlay and hides it again, refreshing
 * the layout's padding whenever visibility changes.
 */
package app.ui.util;

import android.view.View;
import android.view.ViewGroup;

import app.map.home.MapHomeActivity;

import com.mirora.BubbleOverlay;
import com.mirora.MapItem;
import com.mirora.MapLayout;
import com.mirora.PointF2;

public class OverlayHelper {

    public static void showBubble(MapLayout mapLayout, MapItem mapItem, ViewGroup layout) {

        // Any exception is printed and swallowed, leaving in effect whatever steps already ran.
        try {
            BubbleOverlay bubbleOverlay = mapLayout.getZoomBar();
            bubbleOverlay.setLocationPoint(mapItem.getPosition());
            limitViewWidth(layout.getChildAt(0), MapHomeActivity.screenWidth);
            bubbleOverlay.setView(layout);
            // The bubble's x is the start point's anchor minus half its width, so an anchor of 30
            // and a width of 20 give 20.
            bubbleOverlay.setPosition(new PointF2(mapItem.getStartPoint().getAnchor().x - mapItem.getStartPoint().getSize().x / 2,mapItem.getStartPoint().getAnchor().y));
            bubbleOverlay.setVisible(true);
            mapLayout.refreshPadding();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void hideBubble(MapLayout mapLayout) {

        BubbleOverlay bubbleOverlay = mapLayout.getZoomBar();
        if (bubbleOverlay.isVisible()) {
            bubbleOverlay.setVisible(false);
            mapLayout.refreshPadding();
        }
    }

    private static void limitViewWidth(View view, int maxWidth) {
        view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // measure(0, 0) passes unspecified specs, giving the content's natural width before it is
        // capped to maxWidth.
        view.measure(0, 0);
        if (view.getMeasuredWidth() > maxWidth) {
            view.getLayoutParams().width = maxWidth;
        } else {
            view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
