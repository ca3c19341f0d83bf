// Stand-in for Google Mobile Ads' AdRequest (legacy API; the SDK is not on Maven Central).
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    /**
     * The error an ad stand-in reports: no ad was available.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        /**
         * Test devices and network extras are dropped here; the SDK's request keeps them.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
