// Stand-in for the Brightcove player SDK class EventEmitter
// (not served by the registries here).
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs listeners by event name. One emitter belongs to each video view and carries the listeners
 * registered through the view, its media controller and its closed-captioning controller.
 */
public class EventEmitter {

    /** The listeners of each event name, in the order they were added. */
    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    /**
     * Registers a listener for an event name.
     * @param eventType the event name, such as "didSetVideo".
     * @param listener the listener to run when the event is emitted.
     */
    public void addListener(String eventType, EventListener listener) {
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(listener);
    }

    /**
     * Runs every listener registered for the event name, on the calling thread.
     * @param eventType the event name.
     */
    public void emit(String eventType) {
        List<EventListener> list = listeners.get(eventType);
        if (list == null) {
            return;
        }
        // A copy, so a listener may add listeners while the event is being delivered.
        for (EventListener listener : new ArrayList<>(list)) {
            listener.processEvent(new Event());
        }
    }
}
