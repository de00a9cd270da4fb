package com.velvovik.sdk.nativead

import com.velvovik.sdk.AdContent
import com.cleversolutions.ads.AdError

/**
 * Callbacks for Native Ad content loading, showing and click events.
 */
abstract class NativeAdContentCallback {

    /**
     * Called when a native advertisement loading is successful.
     *
     * [nativeAd] An object to get the content of an advertisement.
     */
    abstract fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContent)

    /**
     * Notify that user clicked on the ad.
     */
    open fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContent) {}

    /**
     * Called when the native ad failed to load requested ad.
     *
     * @param error Error why cannot load ad from provider.
     */
    open fun onNativeAdFailedToLoad(error: AdError) {}

    /**
     * Called when the native ad failed to show.
     *
     * @param nativeAd The native ad which was failed to show.
     * @param error Error why cannot present ad from provider.
     */
    open fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {}

}
