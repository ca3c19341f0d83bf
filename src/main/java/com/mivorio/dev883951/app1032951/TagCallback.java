/*
 * Single-method listener through which finished tag reading hands back one TrackTags.
 */
package com.mivorio.dev883951.app1032951;

/**
 * Told, on the main thread, the tags read for a track; null when it has none.
 */
interface TagCallback {
    void onTagsRead(TrackTags trackTags);
}
