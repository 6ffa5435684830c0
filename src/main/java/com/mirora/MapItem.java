/*
 * Describes a map marker (position, start and end bitmaps, title, user tag, visibility flag) and
 * keeps its event listeners. Listeners are stored in a local map keyed by layer ID, always under
 * the single key LAYER_ID. Each add, remove or clear is mirrored onto the OverlayItem cache
 * whenever one is attached. The local list is kept whether or not cache is set, so it reflects
 * every listener added through this class.
 */
package com.mirora;

import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.mapengine.core.error.LoadException;
import com.mapkit.engine.event.EventListener;
import com.mapkit.engine.event.EventType;
import com.mirora.support.CacheData;
import com.mirora.support.ListenerRegistry;
import com.mirora.support.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapItem {

    private GeoPoint2  position = null;
    
    private AnchoredBitmap startPoint;
    
    private AnchoredBitmap endPoint;
    
    private String title;
    
    public Object tag;
    
    public boolean visible;
    
    protected OverlayItem cache;
    
    /**
     * A list for LAYER_ID is created only on the first addItem; until then getItems returns null.
     */
    protected Map<Integer, ArrayList<EventListener>> itemsByLayer = new HashMap<Integer, ArrayList<EventListener>>();
    
	private static final int LAYER_ID = EventType.ITEM_LAYER;
	
	
	public Graphic graphic;
    
    public MapItem(GeoPoint2 position, AnchoredBitmap startPoint, AnchoredBitmap endPoint, String title) {
        this.position = position;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.title = title;
    }
    
    public AnchoredBitmap getStartPoint(){
        return startPoint;
    }
    
    public AnchoredBitmap getEndPoint(){
        return endPoint;
    }

    public GeoPoint2 getPosition() {
        return position;
    }
    
    public String getTitle() {
    	return title;
    }
    
    public void addItem(ItemListener item) {
		if (!itemsByLayer.containsKey(LAYER_ID)) {
			itemsByLayer.put(LAYER_ID, new ArrayList<EventListener>());
		}
		itemsByLayer.get(LAYER_ID).add(item);
		
		if (cache != null) {
			try {
				// A LoadException from the cache is only printed; the listener stays in the local
				// list, so the two can diverge.
				cache.addListener(LAYER_ID, item);
			} catch (LoadException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearItems() {
		if (itemsByLayer.containsKey(LAYER_ID)) {
			itemsByLayer.get(LAYER_ID).clear();
		}
		if (cache != null) {
			cache.clearListeners(LAYER_ID);
		}
	}
	
	/**
	 * Nothing happens, not even on the cache, unless addItem has already created the LAYER_ID
	 * list.
	 */
	public void removeItem(EventListener item) {
		if (itemsByLayer.containsKey(LAYER_ID)) {
			itemsByLayer.get(LAYER_ID).remove(item);
			if (cache != null) {
				try {
					cache.removeListener(LAYER_ID, item);
				} catch (LoadException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public ArrayList<EventListener> getItems() {
		return itemsByLayer.get(LAYER_ID);
	}

    public CacheData getCacheData() {
    	if (cache == null) {
    		return null;
    	}
    	return cache.getListener();
    }
    
	public interface ItemListener extends OverlayItem.SelectionListener {

		void onItemEvent(ListenerRegistry registry);
	}
	
	

}
