/*
 * Wraps a Google Mobile Ads interstitial for one ad unit behind the InterstitialHelperBase
 * contract. initializeInterstitial creates the ad, attaches a listener and starts an asynchronous
 * load with a request from buildAdRequest; showInterstitial displays it only once isLoaded is
 * true. While the ad is on screen, AudioService is asked to pause playback, and when the ad closes
 * the item recorded as paused is resumed, using audio state fields shared with the base class.
 * Failure, close, clearAd and resetAd all drop the ad reference, so each new ad needs another
 * initializeInterstitial call.
 */
package com.mivorio.dev883951.app1032951;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper for ADMOB Interstitials
 */

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Current ad. It is null before initialization and after failure, close, clearAd or resetAd,
     * which is how isLoaded and showInterstitial tell there is nothing to show.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in testDevices to builder and returns the same builder. A null builder is
     * returned untouched, and testDevices must not be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        return builder;
    }

    /**
     * Builds the request for each load. It registers fixed and optional custom test devices, then
     * asks for non-personalized ads when AdManager reports no personalized consent.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Devices registered as test devices receive test ads.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"));

        // A comma-separated list of custom test device ids can be entered here
        String customTestAdmobDeviceList = "";
        if (!customTestAdmobDeviceList.isEmpty()) {
            List<String> t = new ArrayList<>();
            // The regex splits on commas and trims spaces around them, so "a , b" gives ["a",
            // "b"].
            builder = addTestDevices(builder, !customTestAdmobDeviceList.isEmpty() ? Arrays.asList(customTestAdmobDeviceList.split("\\s*,\\s*")) : t);
        }

        if (!AdManager.hasPersonalizedAdConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1"); // non-personalized ads only
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    @Override
    protected final boolean isSupported() {
        return true;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        if (activity != null) {
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
        }
        else {
            return false;
        }

        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = buildAdRequest();
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Set not to log the event if we're showing a "backup" ad.
                        if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            AnalyticsLogger.logEvent("AdMob Interstitial","Received",null);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Set not to log the event if we're showing a "backup" ad.
                        if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            AnalyticsLogger.logEvent("AdMob Interstitial","Failed",null);
                        }

                        // Dropping the failed ad makes isLoaded false, so a later
                        // initializeInterstitial starts over. notifyAdFailed then passes the
                        // failure to the base class.
                        interstitialAd = null;
                        notifyAdFailed();
                    }

                    @Override
                    public void onAdOpened() {
                        // Set not to log the event if we're showing a "backup" ad.
                        if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            AnalyticsLogger.logEvent("AdMob Interstitial","Shown",null);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        // The shown ad is cleared first, then the audio pause requested in
                        // showInterstitial is undone if the service was running.
                        interstitialAd = null;

                        // If audio was playing before, then restart it
                        Context context = audioContext;
                        if (context != null && audioServiceRunning) {
                            removePausedListener();
                            Intent newIntent;
                            // A set audioItemToResume means something was paused for the ad.
                            // AudioService is asked to play it again if it is still paused, and
                            // the field is cleared so it is not resumed twice; otherwise the
                            // helper just stops waiting for the PAUSED broadcast.
                            if (audioItemToResume != null) {
                                newIntent = new Intent("com.mivorio.dev883951.app1032951.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                newIntent.putExtra("com.mivorio.dev883951.app1032951.extra.AUDIO_ITEM", audioItemToResume);
                                context.startService(newIntent);
                                audioItemToResume = null;
                            }
                            else {
                                waitingForPause = false;
                            }
                        }
                        audioContext = null;
                        notifyAdClosed();
                    }
                });
                interstitialAd.loadAd(adRequest);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            audioContext = activity;
            listenForPausedBroadcast();
            waitingForPause = true;
            // startService returns null when no matching service exists. In that case the
            // listener, flag and audio context are reset, and the ad is still shown.
            audioServiceRunning = activity.startService(new Intent("com.mivorio.dev883951.app1032951.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
            if (!audioServiceRunning) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                audioContext = null;
                waitingForPause = false;
                removePausedListener();
            }
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return ((interstitialAd != null) && (interstitialAd.isLoaded()));
    }

    @Override
    protected final void clearAd() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void resetAd() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
