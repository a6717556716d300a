// Stand-in for the Brightcove player SDK class BrightcoveClosedCaptioningController
// (not served by the registries here).
package com.brightcove.player.controller;

import com.brightcove.player.captioning.LoadCaptionsService;
import com.brightcove.player.event.EventEmitter;

/**
 * Gives access to the service that loads captions for a video view.
 */
public class BrightcoveClosedCaptioningController {

    /** The service that loads captions for the video view. */
    private final LoadCaptionsService loadCaptionsService;

    /**
     * @param eventEmitter the emitter of the video view the captions belong to.
     */
    public BrightcoveClosedCaptioningController(EventEmitter eventEmitter) {
        loadCaptionsService = new LoadCaptionsService(eventEmitter);
    }

    /**
     * @return the service that loads captions for the video view.
     */
    public LoadCaptionsService getLoadCaptionsService() {
        return loadCaptionsService;
    }
}
