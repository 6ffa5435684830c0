package com.mapkit.engine.event;

/** Event type ids for {@link EventListener}s. */
public final class EventType {

    /** An item was selected; items register on their layer under this id. */
    public static final int ITEM_SELECTED = 1;
    /**
     * These aliases share one id, so a listener registered under any of them hears the same
     * events.
     */
    public static final int ITEM_LAYER = ITEM_SELECTED;
    public static final int SELECT = ITEM_SELECTED;

    /** The points of a line changed. */
    public static final int LINE_CHANGED = 2;

    private EventType() {
    }
}
