package com.mapengine.core.event;

import com.mapengine.core.error.LoadException;
import com.mirora.map.MapView2;

/** Binds a listener to a MapView2 event, when the listener is of the type that event calls. */
public final class EventBinder {

    private EventBinder() {
    }

    public static void bind(MapView2 mapView, MapView2.MapEvent event, Object listener) throws LoadException {
        // A listener of the wrong type is refused with an exception and is never added.
        if (!event.accepts(listener)) {
            throw new LoadException("listener does not fit event " + event);
        }
        mapView.addListener(event, listener);
    }
}
