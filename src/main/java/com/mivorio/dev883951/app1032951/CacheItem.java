/*
 * Holds one track's cache state as plain mutable fields: the kept flag, the file name, the status
 * and the progress. copy() makes the field-by-field duplicates that the map hands out.
 */
package com.mivorio.dev883951.app1032951;

/**
 * The cache state of one track, keyed in an AudioCacheMap by the track's URI. AudioCacheMap hands
 * out copies, so changing one has no effect on the map.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The track is kept in the cache (set on download, cleared on delete). */
    public boolean flagged;
    /** Name of the downloaded file, relative to AudioCacheMap.getDirectory(); null when none. */
    public String localPath;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Playback progress in percent. */
    public int progress;

    /** A fresh item that tracks nothing: status NONE, not flagged, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A shallow copy is enough because every field is a primitive, an enum or an immutable String,
     * so the copy shares nothing mutable with this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.localPath = localPath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
