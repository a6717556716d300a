// Stand-in for the Brightcove player SDK class LoadCaptionsService
// (not served by the registries here).
package com.brightcove.player.captioning;

import android.net.Uri;

import com.brightcove.player.event.EventEmitter;

/**
 * Loads captions for a video view. It neither fetches nor draws them: it reports them loaded at
 * once, so the "didLoadClosedCaptions" listeners run.
 */
public class LoadCaptionsService {

    /** The emitter of the video view the captions belong to. */
    private final EventEmitter eventEmitter;

    /**
     * @param eventEmitter the emitter of the video view the captions belong to.
     */
    public LoadCaptionsService(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    /**
     * Loads the captions of the current video and emits "didLoadClosedCaptions".
     * @param uri the location of the captions file.
     * @param mimeType the MIME type of the captions file.
     */
    public void loadCaptions(Uri uri, String mimeType) {
        eventEmitter.emit("didLoadClosedCaptions");
    }
}
