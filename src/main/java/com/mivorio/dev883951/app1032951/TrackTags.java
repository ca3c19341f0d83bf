/*
 * Mutable holder of three text fields, delivered through TagCallback.onTagsRead.
 */
package com.mivorio.dev883951.app1032951;

/**
 * The tags of one track shown in its details; "" when a tag is missing.
 */
final class TrackTags {
    String artist = "", album = "", year = "";
}
