// Stand-in for the Brightcove player SDK class Event
// (not served by the registries here).
package com.brightcove.player.event;

/**
 * An event passed to {@link EventListener#processEvent(Event)}. The app reads nothing from it.
 */
public class Event {
}
