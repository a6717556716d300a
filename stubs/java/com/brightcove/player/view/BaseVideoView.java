// Stand-in for the Brightcove player SDK class BaseVideoView
// (not served by the registries here).
package com.brightcove.player.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brightcove.player.controller.BrightcoveClosedCaptioningController;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;

/**
 * A video view. Android's own VideoView does the playing; this class adds one event emitter that
 * runs the listeners registered by event name: "didSetVideo" after a video path or URI is set,
 * "play" on start, "pause" on pause, and "didLoadClosedCaptions" after captions load. Captions
 * are not drawn.
 */
public class BaseVideoView extends VideoView {

    /** Carries the listeners of this view, its media controller and its captioning controller. */
    private final EventEmitter eventEmitter = new EventEmitter();

    /** Loads captions for this view. */
    private final BrightcoveClosedCaptioningController closedCaptioningController =
            new BrightcoveClosedCaptioningController(eventEmitter);

    /** The media controller set through {@link #setMediaController(BrightcoveMediaController)}. */
    private BrightcoveMediaController brightcoveMediaController;

    /**
     * Constructor used when the view is inflated from XML.
     * @param context the context of the view.
     * @param attrs the XML attributes of the view.
     */
    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the emitter that runs this view's listeners.
     */
    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * Registers a listener for an event name.
     * @param eventType the event name, such as "didSetVideo".
     * @param listener the listener to run when the event happens.
     */
    public void addListener(String eventType, EventListener listener) {
        eventEmitter.addListener(eventType, listener);
    }

    /**
     * Sets a local video file and emits "didSetVideo".
     * @param path the path of the video file.
     */
    @Override
    public void setVideoPath(String path) {
        // Goes through setVideoURI, as VideoView itself does, so the event is emitted once.
        setVideoURI(Uri.parse(path));
    }

    /**
     * Sets the video to play and emits "didSetVideo".
     * @param uri the URI of the video.
     */
    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        eventEmitter.emit("didSetVideo");
    }

    /** Starts or resumes playback and emits "play". */
    @Override
    public void start() {
        super.start();
        eventEmitter.emit("play");
    }

    /** Pauses playback and emits "pause". */
    @Override
    public void pause() {
        super.pause();
        eventEmitter.emit("pause");
    }

    /** Stops the current video; the view can be given another video afterwards. */
    public void clear() {
        stopPlayback();
    }

    /**
     * @param brightcoveMediaController the media controller of this view.
     */
    public void setMediaController(BrightcoveMediaController brightcoveMediaController) {
        this.brightcoveMediaController = brightcoveMediaController;
    }

    /**
     * @return the media controller set on this view, or null if none was set.
     */
    public BrightcoveMediaController getBrightcoveMediaController() {
        return brightcoveMediaController;
    }

    /**
     * @return the controller that loads captions for this view.
     */
    public BrightcoveClosedCaptioningController getClosedCaptioningController() {
        return closedCaptioningController;
    }

    /**
     * Does nothing: the stand-in does not draw captions.
     * @param enabled whether captions should be shown.
     */
    public void setClosedCaptioningEnabled(boolean enabled) {
    }

    /** Does nothing: the stand-in does not draw captions. */
    public void setupClosedCaptioningRendering() {
    }
}
