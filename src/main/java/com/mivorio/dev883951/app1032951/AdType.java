/*
 * Integer ids for the ad networks, compared against what ad helpers return.
 */
package com.mivorio.dev883951.app1032951;

/**
 * Ad network ids that ad helpers report from getAdType().
 */
public final class AdType {

    /**
     * No network: the helper shows nothing.
     */
    static final int NONE = 0;

    static final int ADMOB = 1;

    private AdType() {
    }
}
