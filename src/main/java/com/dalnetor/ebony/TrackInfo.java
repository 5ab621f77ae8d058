package com.dalnetor.ebony;

/**
 * The tags read from a track's source.
 */
public class TrackInfo {
    /**
     * Each field is null when the source lacks that tag.
     */
    String title;
    String artist;
    String album;
    String genre;
}
