package com.mapkit.engine.event;

/** Marker for the listeners that overlays accept, keyed by an {@link EventType}. */
public interface EventListener {
}
