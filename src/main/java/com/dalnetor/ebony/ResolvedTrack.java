package com.dalnetor.ebony;

/**
 * A track whose source was read: its URL and, when the source has tags, its info.
 */
public class ResolvedTrack {
    final String url;
    /**
     * Null when the item has no URL, the source has no tags, or the source cannot be read.
     */
    final TrackInfo info;

    ResolvedTrack(String url, TrackInfo info) {
        this.url = url;
        this.info = info;
    }
}
