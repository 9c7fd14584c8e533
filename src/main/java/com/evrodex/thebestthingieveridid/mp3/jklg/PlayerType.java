package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Player back-end selection.
 */
public enum PlayerType {
    STREAM
}
