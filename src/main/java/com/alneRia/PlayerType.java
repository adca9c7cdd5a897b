package com.alneRia;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    STREAM
}
