package com.rennelia.cfa.android.model;

import android.net.Uri;

import com.brightcove.player.model.Source;

/**
 * A video as returned by the playback service (through VideoItemTypeAdapter) or rebuilt from
 * preferences (PrefsUtils.getVideoItem). Never parsed by Gson reflection.
 */
public class VideoItem {
    private String name;
    private String id;
    private String accountId;
    /**
     * Milliseconds. -1 means unknown, the same value PrefsUtils treats as missing, so an item
     * fetched without a duration is fetched again.
     */
    private int duration = -1;
    /**
     * Pixels; -1 when unknown, as PrefsUtils stores it.
     */
    private int width = -1;
    private int height = -1;
    private Source source;
    private Uri captionSource;
    /**
     * Mime type passed with the caption source to the captions service, which loads captions
     * only when this is non-null. The playback response carries none, so it starts as "", the
     * same value PrefsUtils gives a cached item.
     */
    private String mimeType = "";

    public VideoItem() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Uri getCaptionSource() {
        return captionSource;
    }

    public void setCaptionSource(Uri captionSource) {
        this.captionSource = captionSource;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
