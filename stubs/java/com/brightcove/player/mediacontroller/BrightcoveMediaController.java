// Stand-in for the Brightcove player SDK class BrightcoveMediaController
// (not served by the registries here).
package com.brightcove.player.mediacontroller;

import com.brightcove.player.event.EventListener;
import com.brightcove.player.view.BaseVideoView;

/**
 * The media controller of a video view. It shows no controls; listeners added here go to the event
 * emitter of its video view, so "pause" and "play" run when the view pauses or starts, and
 * "exitFullScreen" runs when that name is emitted.
 */
public class BrightcoveMediaController {

    /** The video view this controller belongs to. */
    private final BaseVideoView baseVideoView;

    /**
     * @param baseVideoView the video view this controller belongs to.
     */
    public BrightcoveMediaController(BaseVideoView baseVideoView) {
        this.baseVideoView = baseVideoView;
    }

    /**
     * Registers a listener for an event name on the video view's event emitter.
     * @param eventType the event name, such as "pause".
     * @param listener the listener to run when the event happens.
     */
    public void addListener(String eventType, EventListener listener) {
        baseVideoView.getEventEmitter().addListener(eventType, listener);
    }
}
