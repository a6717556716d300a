// Stand-in for the Brightcove player SDK class Source
// (not served by the registries here).
package com.brightcove.player.model;

/**
 * The URL a video is played or downloaded from.
 */
public class Source {

    /** The URL of the video. */
    private final String url;

    /**
     * @param url the URL of the video.
     */
    public Source(String url) {
        this.url = url;
    }

    /**
     * @return the URL of the video.
     */
    public String getUrl() {
        return url;
    }
}
