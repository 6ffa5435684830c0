package com.mirora.support;

import com.mapkit.engine.event.EventListener;
import com.mapengine.core.error.LoadException;

/** the interface to handle the listener events. */
public interface ListenerRegistry {

    /**
     * Registers a listener of the given type. In case the type of the listener
     * does not match the event type id, a {@link LoadException} is thrown.
     * 
     * @param eventType
     *            the identifier of the type of listener.
     * @param listener
     *            a specific listener to listen the event.
     * @throws LoadException
     *            if the event type and listener do not match.
     */
    void addListener(int eventType, EventListener listener)
            throws LoadException;

    /**
     * Checks if the listener can be registered in the eventType or not.
     * 
     * @param eventType
     *            the identifier of the type of listener.
     * @param listener
     *            a specific listener to listen the event.
     * @return whether the event type and listener form a valid pair.
     */
    boolean accepts(int eventType, EventListener listener);

    /**
     * Removes registered listener by type.
     * 
     * @param eventType
     *            the identifier of the listener type.
     * @param listener
     *            the listener to remove.
     * @throws LoadException
     *            if the event type and listener do not match.
     */
    void removeListener(int eventType, EventListener listener)
            throws LoadException;

    /**
     * Removes all listeners of the given type.
     * 
     * @param eventType
     *            the identifier of the listener type.
     */
    void clearListeners(int eventType);
}
