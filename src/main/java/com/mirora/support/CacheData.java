package com.mirora.support;

import android.graphics.Color;

import com.b.a.tile.RenderItem;
import com.mirora.Owner;
import com.pellatec.tiles.GeoMath;
import com.pellatec.tiles.TileKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A named layer of markers (overlay items) with its selection and the style of its count badges.
 * Items are looked up in buckets: the items that share one position, in tiles of a given zoom.
 */
public class CacheData {
    public static final String BASE_NAME = "base";
    public static final String MAP_KEY = "map";
    public static final String SELECTED_LABEL_NAME = "selected_label";
    /** Pixels around a touch whose tiles are searched for markers. */
    public static final int SEARCH_RADIUS = 64;
    public static final float HIT_TOLERANCE_DP = 8;
    public static final float TEXT_STROKE_WIDTH = 1;
    public static final float TEXT_CORNER_RADIUS = 4;
    public static final float TEXT_SIZE = 12;
    public static final float TEXT_PADDING_X = 4;
    public static final float TEXT_PADDING_Y = 1;
    public static final boolean TEXT_ANTI_ALIAS = true;
    public static final boolean FILL_ANTI_ALIAS = true;
    public static final boolean STROKE_ANTI_ALIAS = true;

    /** Which corner of the count badge sits at the badge point. */
    public enum TextAlign {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    public interface GroupListener {
        void onGroupClick(CacheData cacheData, ArrayList<OverlayItem> items);
    }

    private final String name;
    private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
    /**
     * Set freely by setCurrentOverlay; it need not be an item of this layer.
     */
    private OverlayItem current = null;
    private boolean grouped = false;
    private GroupListener selectionListener = null;
    /** Set when the map should zoom to fit this layer at its next refresh. */
    public boolean pendingFit = false;

    /**
     * The tag is both getName and getLayerName.
     */
    public CacheData(String layerTag) {
        this.name = layerTag;
    }

    public String getName() {
        return name;
    }

    public String getLayerName() {
        return name;
    }

    public synchronized int size() {
        return items.size();
    }

    public int getItemCount() {
        return size();
    }

    public synchronized void addOverlay(OverlayItem item) {
        // The item reports position changes to this layer until it is removed or the layer is
        // cleared.
        item.setListener(this);
        items.add(item);
    }

    public synchronized void clear() {
        for (OverlayItem item : items) {
            item.setListener(null);
        }
        items.clear();
        // With current gone, getFirstOverlay falls back to the first item.
        current = null;
    }

    /** The item at index, or null when there is none. */
    public synchronized OverlayItem getOverlay(int index) {
        // Negative or too large indices give null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public OverlayItem getItem(int index) {
        return getOverlay(index);
    }

    /** Takes the item at index out of the layer, as findItem does (a measure's undo drops its last marker). */
    public OverlayItem findOverlay(int index) {
        return findItem(index);
    }

    /** Takes the item at index out of the layer and returns it, or null when there is none. */
    public synchronized OverlayItem findItem(int index) {
        OverlayItem item = getOverlay(index);
        if (item != null) {
            // Removed by index, after the bounds check above.
            items.remove(index);
            item.setListener(null);
            if (item == current) {
                current = null;
            }
        }
        return item;
    }

    /** The current item when one was set, otherwise the first one. */
    public synchronized OverlayItem getFirstOverlay() {
        return current != null ? current : getOverlay(0);
    }

    public synchronized void setCurrentOverlay(OverlayItem item) {
        current = item;
    }

    /** Index of the current item, else of the first selected one, else 0 (-1 when empty). */
    public synchronized int getSelectedIndex() {
        if (current != null) {
            // -1 when the current item is not in this layer.
            return items.indexOf(current);
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                return i;
            }
        }
        return items.isEmpty() ? -1 : 0;
    }

    /** Selects the item at index, deselects all others and makes it current; -1 clears both. */
    public synchronized void setSelectedIndex(int index) {
        for (int i = 0; i < items.size(); i++) {
            // An index of -1, or one out of range, deselects every item and leaves current null.
            items.get(i).selected = i == index;
        }
        current = getOverlay(index);
    }

    /**
     * Called by an item whose position changed. Buckets are worked out from the items' positions
     * at each query, so nothing needs re-indexing.
     */
    void onPoiChanged(OverlayItem item, Owner oldPoi) {
    }

    public boolean isGrouped() {
        return grouped;
    }

    public GroupListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * The buckets of items lying in the given tiles (TileKeys or RenderItems of that zoom). A bucket
     * holds the items at one position, in the order they were added.
     */
    public synchronized ArrayList<ArrayList<OverlayItem>> queryBuckets(int zoom, List<?> tiles) {
        HashSet<TileKey> wanted = new HashSet<TileKey>();
        for (Object tile : tiles) {
            // Anything other than a TileKey or RenderItem throws ClassCastException.
            wanted.add(tile instanceof RenderItem ? ((RenderItem) tile).position : (TileKey) tile);
        }
        // Positions are scaled from zoom 13 pixels to the queried zoom. For example, zoom 15 gives
        // scale 4, so x 1000 becomes 4000, and zoom 12 gives 0.5.
        double scale = Math.pow(2, zoom - 13);
        // Buckets keep the order in which each position first appears. Positions are matched by
        // Owner equality.
        LinkedHashMap<Owner, ItemGroup> groups = new LinkedHashMap<Owner, ItemGroup>();
        for (OverlayItem item : items) {
            Owner poi = item.getPoi();
            // Items without a position are never in any bucket.
            if (poi == null) {
                continue;
            }
            XYInteger tile = GeoMath.pixelToTile(new Owner(poi.x * scale, poi.y * scale));
            if (!wanted.contains(new TileKey(tile.x, tile.y, zoom))) {
                continue;
            }
            ItemGroup group = groups.get(poi);
            if (group == null) {
                group = new ItemGroup(poi, new ArrayList<OverlayItem>());
                groups.put(poi, group);
            }
            group.items.add(item);
        }
        ArrayList<ArrayList<OverlayItem>> buckets = new ArrayList<ArrayList<OverlayItem>>();
        for (ItemGroup group : groups.values()) {
            buckets.add(group.items);
        }
        return buckets;
    }

    public int getTextColor() {
        return Color.WHITE;
    }

    public int getBackgroundColor() {
        return 0xFF047EFB;
    }

    public int getBorderColor() {
        return Color.WHITE;
    }

    /**
     * A new object on each call, so callers may change it.
     */
    public XYInteger getTextOffset() {
        return new XYInteger(0, 0);
    }

    public TextAlign getTextAlign() {
        return TextAlign.TOP_LEFT;
    }
}
