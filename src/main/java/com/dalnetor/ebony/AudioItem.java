package com.dalnetor.ebony;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /**
     * Shown in the track list; AudioService uses it as the notification title, falling back to
     * url.
     */
    String title;
    String description;
    String url;
    String type;
}
