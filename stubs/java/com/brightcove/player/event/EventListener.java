// Stand-in for the Brightcove player SDK interface EventListener
// (not served by the registries here).
package com.brightcove.player.event;

/**
 * A listener registered for one event name. It runs each time that event is emitted.
 */
public interface EventListener {

    /**
     * Called when the event this listener was registered for happens.
     * @param event the event that happened.
     */
    void processEvent(Event event);
}
