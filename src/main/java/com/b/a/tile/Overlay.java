package com.b.a.tile;

import com.mapengine.core.error.LoadException;

/**
 * Base of the map's drawn overlays (lines, areas, graphics), known by name.
 */
public abstract class Overlay {
    /** The overlay's name, which also tells its kind (e.g. "measure_distance"). */
    protected String type;
    protected boolean visible = true;

    public Overlay(String name) throws LoadException {
        // The name is also the overlay's kind (type), so an overlay cannot exist without one.
        if (name == null) {
            throw new LoadException("overlay without a name");
        }
        this.type = name;
    }

    public String getName() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    /** An overlay takes part in drawing and hit tests while it is visible. */
    public boolean isActive() {
        // Active exactly when visible.
        return isVisible();
    }
}
