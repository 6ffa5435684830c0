/*
 * Map overlay item that stores its position as an Owner (poi) and converts it to and from
 * GeoPoint2 through GeoMath, using the same 13.0F argument both ways. Position updates go through
 * setPoi, which reports only real changes to a single CacheData listener. A separate map of
 * listener lists per event type implements ListenerRegistry. It accepts only SelectionListener
 * instances under ITEM_SELECTED, and notifySelection calls those that are also
 * MapItem.ItemListener. Equality compares poi, origin and name.
 */
package com.mirora.support;

import com.mapkit.engine.event.EventListener;
import com.mapkit.engine.event.EventType;
import com.mapengine.core.error.LoadException;
import com.b.a.tile.MapCamera2;
import com.pellatec.tiles.GeoMath;
import com.mirora.AnchoredBitmap;
import com.mirora.MapItem;
import com.mirora.Owner;
import com.mirora.map.GeoPoint2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Map overlay item with a position, an origin and a destination bitmap,
 * a name and selection listeners.
 */
public class OverlayItem implements ListenerRegistry {

    protected AnchoredBitmap origin;
    protected AnchoredBitmap destination;
    protected String name;
    private Owner poi = null;
    protected boolean visible = true;

    /**
     * Keyed by event type; a list is created on the first add, and clearListeners empties it but
     * leaves it in the map.
     */
    protected Map<Integer,ArrayList<EventListener>> listeners
        = new HashMap<Integer, ArrayList<EventListener>>();

    /**
     * Single listener for position changes, separate from the event registry and notified by
     * setPoi.
     */
    protected CacheData listener = null;

    private MapCamera2 style = null;

    public boolean selected = false;
    /** 额外数据 */
    private Object tag = null;

    /** Index of the item; -1 means unset, negative values are ignored. */
    private int index = -1;

    /** notify the selection for the listeners. */
    public interface SelectionListener extends EventListener {
    }

    public CacheData getListener() {
        return listener;
    }

    public void setListener(CacheData listener) {
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Owner getPoi() {
        return poi;
    }

    /** Sets the poi and notifies the listener when it changed. */
    void setPoi(Owner poi) {
        // Example: when poi is null and a new Owner P is set, P.equals(null) is false, so poi
        // becomes P and the listener receives the old value, null.
        final Owner oldPoi = this.poi;
        // Clearing an already empty position returns without a callback.
        if (poi == null) {
            if (oldPoi != null) {
                this.poi = null;
                if (listener != null) {
                    listener.onPoiChanged(this, oldPoi);
                }
            }    
            return ;
        }

        // Setting an equal poi keeps the old instance and sends no callback.
        if (poi.equals(oldPoi)) {
            return ;
        }

        this.poi = poi;
        if (listener != null) {
            listener.onPoiChanged(this, oldPoi);
        }
    }

    public AnchoredBitmap getOrigin() {
        return origin;
    }

    public AnchoredBitmap getDestination() {
        return destination;
    }

    /**
     * Converts on every call rather than caching, and returns null while no position is set.
     */
    public GeoPoint2 getMapPosition() {
        if (poi == null) {
            return null;
        }
        return GeoMath.toGeoPoint(poi, 13.0F);
    }

    public void setMapPosition(final GeoPoint2 mapPosition) throws LoadException {
        try {
            if (mapPosition == null) {
                setPoi(null);
                return ;
            }

            setPoi(GeoMath.toOwner(mapPosition, 13.0F));
        } catch (LoadException e) {
            // When the conversion or update throws, the position is cleared without any callback
            // and the exception is passed on.
            poi = null;
            throw e;
        }
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        // Negative values are ignored, so once a valid index is set, -1 cannot be restored and
        // hasIndex stays true.
        if (index < 0) {
            return ;
        }
        this.index = index;
    }
    
    public boolean hasIndex() {
        return (this.index != -1);
    }

    /**
     * The listener field is still null when setMapPosition runs, so construction triggers no
     * callback; a LoadException aborts construction.
     */
    private OverlayItem(GeoPoint2 mapPosition,
            AnchoredBitmap origin, AnchoredBitmap destination, String name) throws LoadException {
        setMapPosition(mapPosition);
        this.origin = origin;
        this.destination = destination;
        this.name = name;
    }

    public OverlayItem(GeoPoint2 mapPosition, AnchoredBitmap origin,
            AnchoredBitmap destination, String name, final MapCamera2 style) throws LoadException {
        this(mapPosition, origin, destination, name);
        this.style = style;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof OverlayItem)) return false;
        OverlayItem t = (OverlayItem)o;

        // Null-safe comparison of poi, origin and name; destination, style, visibility, tag and
        // index do not affect equality.
        return ((poi == t.poi
                  || (poi != null && poi.equals(t.poi)))
                && (origin == t.origin
                  || (origin != null && origin.equals(t.origin)))
                && (name == t.name
                  || (name != null && name.equals(t.name))));
    }

    @Override
    public int hashCode() {
        // Hashes only poi and origin, a subset of the fields in equals, so equal items always hash
        // alike; items that differ only in name collide.
        int hash = 7;
        hash = 89 * hash + (this.poi != null ? this.poi.hashCode() : 0);
        hash = 89 * hash + (this.origin != null ? this.origin.hashCode() : 0);
        return hash;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public MapCamera2 getStyle() {
        return this.style;
    }

    @Override
    public void addListener(int eventType, EventListener listener)
        throws LoadException {

        // The pair is checked first, so a listener under any other type, or one that is not a
        // SelectionListener, throws.
        if (!accepts(eventType, listener))
            throw new LoadException("not valid event type/listener pair.");

        if (!listeners.containsKey(eventType))
            listeners.put(eventType, new ArrayList<EventListener>());

        // Duplicates are not filtered; a listener added twice is stored twice.
        listeners.get(eventType).add(listener);
    }

    @Override
    public boolean accepts(int eventType, EventListener listener) {
        if (eventType == EventType.ITEM_SELECTED
            && listener instanceof SelectionListener)
            return true;
        return false;
    }

    @Override
    public void clearListeners(int eventType) {
        if (listeners.containsKey(eventType))
            listeners.get(eventType).clear();
    }

    @Override
    public void removeListener(int eventType, EventListener listener)
        throws LoadException {
        // Same pair check as addListener; ArrayList.remove then drops only the first matching
        // entry.
        if (!accepts(eventType, listener))
            throw new LoadException("not valid event type/listener pair.");

        if (listeners.containsKey(eventType))
            listeners.get(eventType).remove(listener);
    }

    /**
     * Walks the live ITEM_SELECTED list by index; entries that do not also implement
     * MapItem.ItemListener are skipped without notice.
     */
    public void notifySelection() {
        if (!listeners.containsKey(EventType.ITEM_SELECTED))
            return ;
        ArrayList<EventListener> list = listeners.get(EventType.ITEM_SELECTED);
        for (int i=0; i < list.size(); ++i) {
            if (list.get(i) instanceof MapItem.ItemListener)
                ((MapItem.ItemListener)list.get(i)).onItemEvent(this);
        }
    }
}
