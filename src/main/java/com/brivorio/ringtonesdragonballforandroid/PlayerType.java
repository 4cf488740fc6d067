/*
 * An enum whose only value, STREAM, is the one playing mode.
 */
package com.brivorio.ringtonesdragonballforandroid;

/**
 * How the audio service plays remote tracks.
 */
public enum PlayerType {
    STREAM
}
