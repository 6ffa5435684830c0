/*
 * Base map graphic that pairs a Geometry with a Symbol, plus a name, a description, a visibility
 * flag and an attribute map. Subclasses such as Circle, Marker and Text keep their state in the
 * protected geometry and symbol fields. A change notification runs from graphicHasChanged to
 * apply, which passes this graphic to a shared static filter that calls the notifyChanged hook.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.symbol.Symbol;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Graphic
implements Feature, Serializable
{
	/**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Filter used to trigger notification of a change on a {@link Graphic}.
     */
    private final static GraphicFilter changeFilter = new GraphicFilter() 
    {
		@Override
		public Graphic filter(Graphic g) 
		{
			g.notifyChanged();
			return g;
		}
    };
    
    protected Geometry geometry;
    protected Symbol symbol;
    protected String name;
    protected String description;
    protected long id = 0;
    protected boolean visible = true;
    /**
     * A synchronized wrapper over a LinkedHashMap: each single call is synchronized and iteration
     * follows insertion order. Code that iterates the map returned by getAttributes must hold the
     * map's lock itself.
     */
    protected final  Map<String, Object> attributes;
    
    public Graphic(Geometry geometry,Symbol symbol) {
    	super();
    	this.geometry = geometry;
    	this.symbol = symbol;
    	attributes =  Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    }
    
    public Graphic(Geometry geometry,Symbol symbol,Map<String, Object> atts) {
    	this(geometry,symbol);
    	// A null map is allowed and leaves the attributes empty; otherwise its entries are copied
    	// in.
    	if(atts != null)
    		attributes.putAll(atts);
    }

    /**
     * Apply filtering to the graphic to change it's value.
     * 
     * @param filter a filter to apply changes to this graphic.
     */
    public void apply(GraphicFilter filter) {
        filter.filter(this);
    }
    
    public void graphicHasChanged() {
        apply(changeFilter);
    }
    
    
    /* 
     * ***********************************
     * 从接口 Feature 继承的方法
     * ***********************************
     */
    
    @Override
	public Object getAttributeValue(String key) {
    	// A null key returns null without touching the map.
    	if(key == null)
    		return null;
		return attributes.get(key);
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns the live map itself, so changes made through it change this graphic's
		// attributes.
		return attributes;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public long getId() {
		 // Generate an unique id.
        if (this.id <= 0) {
            // The ID is set from System.nanoTime() on the first call while it is zero or negative,
            // and after that it stays fixed.
            this.id = System.nanoTime();
        }
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setAttributeValue(String key,Object value)
	{
		try
		{
			attributes.put(key, value);
		}
		catch(Exception e)
		{
			if(com.zaltetia.android.maps.v3.MapViewHelper.debugEnabled) e.printStackTrace();
		}
	}	
	
	public static String toJson(final Graphic graphic) {
		return null;
	}
	
    /**
     * Hook called when the graphic has changed.
     */
    protected void notifyChanged() {
    	  return;
    }
}
