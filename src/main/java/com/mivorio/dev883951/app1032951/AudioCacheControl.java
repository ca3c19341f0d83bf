/*
 * One nested listener type through which cache status changes reach screens; each call names the
 * item's URI key and its new status.
 */
package com.mivorio.dev883951.app1032951;

/**
 * What a screen holds on to when it talks to the download cache; AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * Told of every change of an item's cache status; key is the item's URI.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
