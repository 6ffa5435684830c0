/*
 * Shows a draggable pick marker over a MapView, placed through FrameLayout margins, with an
 * optional custom view docked on one side of the icon. updatePosition turns a GeoPoint into a
 * screen point, subtracts the anchor fraction of the icon size, adds offsets for the custom view,
 * and then calls moveBy to clamp the margins inside the map. Dragging the icon feeds raw touch
 * deltas into moveBy, and a confirmed single tap reports getAnchorGeoPoint, which reverses the
 * anchor step. setIconDrawable should come before setAnchorRatio, because the anchor is forced to
 * the centre while the default icon is in use.
 */
package com.zaltetia.android.maps.v3.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mapengine.MapConstants;
import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.util.CommonUtils;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;

/**
 * A LinearLayout is used so that the custom view and the icon are stacked by orientation, with the
 * custom view's place chosen by viewPosition.
 */
public class PointPickerView extends LinearLayout {
    private PickerImageView iconView;
    private View customView;
    /**
     * These are fractions of the icon size, from 0 to 1, marking the point of the icon that sits
     * on the map location. With 0.5, 0.5 the icon centre is on the point.
     */
    private float anchorX, anchorY;
    private EzMap.PointPickerViewPosition viewPosition = EzMap.PointPickerViewPosition.TOP;
    /**
     * The MapView passed to the constructor is used for bounds in moveBy and for conversion in
     * getAnchorGeoPoint, while updatePosition uses the actual parent view.
     */
    private MapView mapView = null;
    private boolean useDefaultIcon;
    private EzMap.OnPointPickerClickListener clickListener;
    /**
     * These are the raw screen coordinates of the previous touch event, used to turn each
     * ACTION_MOVE into a delta.
     */
    private float lastTouchX;
    private float lastTouchY;

    private PointPickerView(Context context) {
        super(context);
    }

    public PointPickerView(Context context, MapView mapView) {
        super(context);

        this.mapView = mapView;
        // The default icon is loaded first, and measure(0, 0) asks for its unconstrained size,
        // which becomes the icon's fixed size in this layout.
        iconView = new PickerImageView(context);
        iconView.setClickable(true);
        setIconDrawable(null);
        iconView.measure(0, 0);

        addView(iconView, iconView.getMeasuredWidth(), iconView.getMeasuredHeight());

        // The anchor starts at the icon centre, which is the only anchor allowed for the default
        // icon.
        anchorX = 0.5f;
        anchorY = 0.5f;
        useDefaultIcon = true;

    }

    /**
     * Set the anchor to which this pickerView should be placed by setting 2 percentage numbers
     * which represent the relative position in the whole view.
     *
     * @param pAnchorX percentage from left border
     * @param pAnchorY percentage from top border
     */
    public void setAnchorRatio(float pAnchorX, float pAnchorY) {
        // With the default icon the arguments are ignored and the anchor is centred. Otherwise
        // clampRatio over 0..1 returns the clamped value itself, so 1.5 becomes 1.0 and -0.2
        // becomes 0. setIconDrawable does not reset the anchor, so returning to the default icon
        // keeps an anchor set earlier until this is called again.
        if (useDefaultIcon) {
            anchorX = 0.5f;
            anchorY = 0.5f;
        } else {
            anchorX = CommonUtils.clampRatio(pAnchorX, 0f, 1f);
            anchorY = CommonUtils.clampRatio(pAnchorY, 0f, 1f);
        }
    }

    /**
     * Sets the view and the position to display the view relative to the marker
     *
     * @param pCustomView
     * @param pViewPosition
     */
    public void setCustomView(View pCustomView, EzMap.PointPickerViewPosition pViewPosition) {
        // A new view replaces and detaches the old one. A null view only hides the current one and
        // keeps it referenced, so updatePosition and moveBy still account for its measured size.
        if (pCustomView != null) {
            if (customView != null) {
                removeView(customView);
                customView = null;
            }
            customView = pCustomView;
        } else {
            if (customView != null)
                customView.setVisibility(View.INVISIBLE);
        }

        // A null position keeps the current one, and viewPosition never becomes null.
        if (pViewPosition == null) {
            if (viewPosition != null)
                pViewPosition = viewPosition;
            else
                pViewPosition = EzMap.PointPickerViewPosition.TOP;
        }
        viewPosition = pViewPosition;

        if (pCustomView != null) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // LEFT and TOP insert the custom view at index 0 so it comes before the icon, while
            // RIGHT and BOTTOM append it after. The icon is then centred on the custom view along
            // the other axis.
            switch (pViewPosition) {
                case LEFT:
                    setOrientation(LinearLayout.HORIZONTAL);
                    addView(pCustomView, 0, lp);
                    alignIconVertically();
                    break;


                case RIGHT:
                    setOrientation(LinearLayout.HORIZONTAL);
                    addView(pCustomView, lp);
                    alignIconVertically();
                    break;

                case TOP:
                    setOrientation(LinearLayout.VERTICAL);
                    addView(pCustomView, 0, lp);
                    alignIconHorizontally();
                    break;

                case BOTTOM:
                    setOrientation(LinearLayout.VERTICAL);
                    addView(pCustomView, lp);
                    alignIconHorizontally();
                    break;

                default:
                    break;
            }
        } else if (pViewPosition != null) {
            // still change the orientation and align the drawable if new desired viewPosition is set and/or have no customView

            switch (pViewPosition) {
                case LEFT:
                    setOrientation(LinearLayout.HORIZONTAL);
                    alignIconVertically();
                    break;

                case RIGHT:
                    setOrientation(LinearLayout.HORIZONTAL);
                    alignIconVertically();
                    break;

                case TOP:
                    setOrientation(LinearLayout.VERTICAL);
                    alignIconHorizontally();
                    break;

                case BOTTOM:
                    setOrientation(LinearLayout.VERTICAL);
                    alignIconHorizontally();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * update the drawable the PointPickerView displays.
     *
     * @param pDrawable
     */
    public void setIconDrawable(Drawable pDrawable) {
        // A null drawable loads the bundled cross_marker.png from the classpath assets folder and
        // marks the icon as the default one, which PickerImageView.onMeasure scales by screen
        // density.
        if (pDrawable == null) {
            useDefaultIcon = true;
            pDrawable = CommonUtils.loadDrawable(this.getResources(), "/assets/"
                    + MapConstants.ICON_DIR + "cross_marker.png");
        } else {
            useDefaultIcon = false;
        }
        iconView.setImageDrawable(pDrawable);

        // set size of View so it can be centered or positioned better
        iconView.postInvalidate();
        // Measuring again makes the measured size match the new drawable before any alignment or
        // positioning reads it.
        iconView.measure(0, 0);

    }

    /**
     * A single confirmed tap passes the anchor GeoPoint to this listener, and null turns the
     * callback off.
     */
    public void setOnPointPickerClickListener(EzMap.OnPointPickerClickListener pListener) {
        this.clickListener = pListener;
    }

    /**
     * update position of PointPickerView if view matrix is calculated.
     *
     * @param pMapPoint
     */
    public void updatePosition(GeoPoint pMapPoint) {
        if (pMapPoint == null)
            return;

        // The picker must be a direct child of a MapView that gives it FrameLayout.LayoutParams,
        // or the casts here and below fail.
        MapView pMapView = (MapView) this.getParent();
        if (pMapView == null || pMapView.getMap() == null)
            return;
        PointF pMatrixPointF = pMapView.getMap().toScreenPoint(pMapPoint);
        if (pMatrixPointF == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();

        int anchorOffsetX = 0, anchorOffsetY = 0;

        iconView.measure(0, 0);
        int iconWidth = iconView.getMeasuredWidth();
        int iconHeight = iconView.getMeasuredHeight();

        // Shifting by the anchor fraction puts the anchor on the point. Example: screen point
        // (200, 300), icon 40×60, anchor (0.5, 1.0) gives margins (180, 240), so the icon's bottom
        // centre lands on the point.
        int posX = (int) (pMatrixPointF.x - (((float) iconWidth) * anchorX));
        int posY = (int) (pMatrixPointF.y - (((float) iconHeight) * anchorY));

        // calculate new position, if XML-view is attached
        this.measure(0, 0);
        // When a custom view comes before the icon, or the icon is centred within a larger view,
        // the margins are moved back so the icon still lands where computed above. Example for
        // LEFT: custom view 120 wide, whole view 100 high, icon 40 high gives offsets (-120, -30).
        if (customView != null) {
            customView.measure(0, 0);
            switch (viewPosition) {
                case LEFT:
                    alignIconVertically();

                    anchorOffsetX -= customView.getMeasuredWidth();
                    anchorOffsetY -= (this.getMeasuredHeight() / 2)
                            - (this.iconView.getMeasuredHeight() / 2);
                    break;


                case RIGHT:
                    alignIconVertically();
                    anchorOffsetY -=
                            (this.getMeasuredHeight() / 2)
                                    - (this.iconView.getMeasuredHeight() / 2);
                    break;

                case TOP:
                    alignIconHorizontally();
                    anchorOffsetX -=
                            (this.getMeasuredWidth()) / 2 - iconView.getMeasuredWidth() / 2;
                    anchorOffsetY -= customView.getMeasuredHeight();
                    break;

                case BOTTOM:
                    alignIconHorizontally();
                    anchorOffsetX -=
                            (this.getMeasuredWidth()) / 2 - iconView.getMeasuredWidth() / 2;
                    break;

                default:
                    break;
            }
        }

        // apply anchor offsets
        posX += anchorOffsetX;
        posY += anchorOffsetY;

        lp.leftMargin = posX;
        lp.topMargin = posY;

        // A zero move reuses moveBy's clamping and layout update, so a point off screen pins the
        // picker to the map edge.
        moveBy(0, 0);
    }

    /**
     * Moves the PointPickerView by the given offsets. Also limits final position within
     * MapView is intended
     *
     * @param moveX x-offset
     * @param moveY y-offset
     */
    private void moveBy(int moveX, int moveY) {
        // Positions are kept so the icon stays on screen while the custom view may hang off the
        // edge; with no custom view the icon alone is kept within the MapView.
        if (mapView == null)
            return;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();

        // calculate new position
        int finalX = lp.leftMargin + moveX;
        int finalY = lp.topMargin + moveY;

        // These are the allowed margin ranges. Negative minimums let the custom view hang past the
        // left or top edge while the icon stays inside.
        int minVisibleX = 0, minVisibleY = 0;
        int maxVisibleX = 0, maxVisibleY = 0;

        // calculate visible bounds, if XML-view is attached
        if (customView != null) {
            switch (viewPosition) {
                case LEFT:
                    minVisibleX -= customView.getMeasuredWidth();
                    maxVisibleX = mapView.getWidth() - this.getMeasuredWidth();

                    // For a side view the icon is centred vertically, so the margin may go up to
                    // (h/2 − icon/2) above the top. Example: h 100, icon 40, map 800 high gives a
                    // range of -30..730, which keeps the icon's top between 0 and 760.
                    minVisibleY -=
                            (this.getMeasuredHeight() / 2)
                                    - (this.iconView.getMeasuredHeight() / 2);
                    maxVisibleY =
                            mapView.getHeight()
                                    - ((this.getMeasuredHeight() - (this.getMeasuredHeight() / 2)) + (this.iconView
                                    .getMeasuredHeight() / 2));
                    break;


                case RIGHT:
                    minVisibleX = 0;
                    maxVisibleX = mapView.getWidth() - iconView.getMeasuredWidth();

                    minVisibleY -=
                            (this.getMeasuredHeight() / 2)
                                    - (this.iconView.getMeasuredHeight() / 2);
                    maxVisibleY =
                            mapView.getHeight()
                                    - ((this.getMeasuredHeight() - (this.getMeasuredHeight() / 2)) + (this.iconView
                                    .getMeasuredHeight() / 2));
                    break;

                case TOP:
                    minVisibleX -=
                            (this.getMeasuredWidth()) / 2 - iconView.getMeasuredWidth() / 2;
                    // The maximum puts the icon's right edge on the map's right edge, since the
                    // icon's left edge sits at margin + width/2 − icon/2.
                    maxVisibleX =
                            mapView.getWidth()
                                    - (((this.getMeasuredWidth()) / 2) + iconView
                                    .getMeasuredWidth() / 2);

                    minVisibleY -= customView.getMeasuredHeight();
                    maxVisibleY = mapView.getHeight() - this.getMeasuredHeight();
                    break;

                case BOTTOM:
                    minVisibleX -=
                            (this.getMeasuredWidth()) / 2 - iconView.getMeasuredWidth() / 2;
                    maxVisibleX =
                            mapView.getWidth()
                                    - (((this.getMeasuredWidth()) / 2) + iconView
                                    .getMeasuredWidth() / 2);

                    maxVisibleY = mapView.getHeight() - iconView.getMeasuredHeight();
                    break;
            }
        } else {
            // With no custom view the whole icon stays inside the map. Example: map 1080 wide,
            // icon 48 gives a margin range of 0..1032.
            maxVisibleX = mapView.getWidth() - iconView.getMeasuredWidth();
            maxVisibleY = mapView.getHeight() - iconView.getMeasuredHeight();
        }

        // limit offsets to view bounds
        if (finalX < minVisibleX)
            finalX = minVisibleX;
        else if (finalX > maxVisibleX)
            finalX = maxVisibleX;

        if (finalY < minVisibleY)
            finalY = minVisibleY;
        else if (finalY > maxVisibleY)
            finalY = maxVisibleY;

        lp.leftMargin = finalX;
        lp.topMargin = finalY;

        // overwrite wrap_content setting after change of margins
        this.measure(0, 0);
        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        lp.width = w;
        lp.height = h;

        setLayoutParams(lp);
    }

    /**
     * Sets the icon's left margin so its centre lines up with the custom view's centre in vertical
     * orientation. Example: custom view 200 wide, icon 40 gives a margin of 80. Width and height
     * are fixed to the measured icon size.
     */
    private void alignIconHorizontally() {
        // align the icon in the middle of the customView
        if (customView == null)
            return;

        customView.measure(0, 0);
        int userViewWidth = customView.getMeasuredWidth();

        iconView.measure(0, 0);
        int iconWidth = iconView.getMeasuredWidth();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        lp.leftMargin = userViewWidth / 2 - iconWidth / 2;
        lp.width = iconWidth;
        lp.height = iconView.getMeasuredHeight();

        iconView.setLayoutParams(lp);
    }

    /**
     * The vertical counterpart, for horizontal orientation. Example: custom view 120 high, icon 48
     * gives a top margin of 36.
     */
    private void alignIconVertically() {
        // align the icon in the middle of the customView
        if (customView == null)
            return;

        customView.measure(0, 0);
        int userViewHeight = customView.getMeasuredHeight();

        iconView.measure(0, 0);
        int iconHeight = iconView.getMeasuredHeight();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        lp.topMargin = userViewHeight / 2 - iconHeight / 2;
        lp.width = iconView.getMeasuredWidth();
        lp.height = iconHeight;

        iconView.setLayoutParams(lp);
    }

    /**
     * @return the GeoPoint representing the anchor of the pickerView
     */
    public GeoPoint getAnchorGeoPoint() {
        // This reverses updatePosition using laid-out positions (getLeft and getTop from the last
        // layout pass), not margins. Example: picker left 180, icon left 0, icon width 40, anchor
        // 0.5 gives x = 200. It returns null when there is no map.
        if (mapView == null || mapView.getMap() == null)
            return null;

        int posX = this.getLeft() + iconView.getLeft();
        int posY = this.getTop() + iconView.getTop();

        posX = (int) (posX + (((float) iconView.getWidth()) * anchorX));
        posY = (int) (posY + (((float) iconView.getHeight()) * anchorY));
        return mapView.getMap().toMapPoint(new Point(posX, posY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The icon handles both dragging, through its OnTouchListener, and taps, through the
     * GestureDetector fed in onTouchEvent. The listener runs first and returns false, so
     * onTouchEvent still receives every event.
     */
    private class PickerImageView extends ImageView implements OnTouchListener {
        private GestureDetector gestureDetector;

        public PickerImageView(Context context) {
            super(context);
            this.setOnTouchListener(this);
            gestureDetector = new GestureDetector(context, new TapListener());
        }

        // default icons could be scaled, calculate the measured view size to maintain it
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // default icons are scaled by screen density, measure scaled dimensions here
            if (useDefaultIcon) {
                Drawable pDrawable = this.getDrawable();
                if (pDrawable == null)
                    return;

                // The default icon ignores the parent's measure specs and takes its drawable size
                // times the density. Example: 24×24 at density 2.0 measures 48×48. A non-positive
                // intrinsic size falls back to the drawable's minimum size.
                float density = CommonUtils.getDensity(this.getContext());

                int w = pDrawable.getIntrinsicWidth();
                if (w <= 0)
                    w = pDrawable.getMinimumWidth();
                int h = pDrawable.getIntrinsicHeight();
                if (h <= 0)
                    h = pDrawable.getMinimumHeight();

                w = (int) (((float) w) * density);
                h = (int) (((float) h) * density);
                setMeasuredDimension(MeasureSpec.makeMeasureSpec(
                        (w), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((h),
                        MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);

            // Because the icon is clickable, the default handling consumes the event stream, so
            // later events in the gesture keep arriving here.
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the view itself moves while dragging, so
            // coordinates relative to the view would shift with it. Example: a down at x 500 and a
            // move to 512.7 give a deltaX of 12.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getRawX() - lastTouchX);
                    int deltaY = (int) (event.getRawY() - lastTouchY);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();

                    moveBy(deltaX, deltaY);
                    break;
            }
            return false;
        }

    }

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout has passed. The reported
     * GeoPoint can be null when the map is not available.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (clickListener != null) {
                clickListener.onPointPickerClick(getAnchorGeoPoint());
            }

            return super.onSingleTapConfirmed(e);
        }
    }

}
