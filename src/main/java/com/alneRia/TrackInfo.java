package com.alneRia;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
