/*
 * Names the playback modes; PodcastPreferences falls back to STREAM.
 */
package com.mivorio.dev883951.app1032951;

/**
 * How audio is played: STREAM plays from the track's source as it arrives.
 */
public enum PlayerType {
    STREAM
}
