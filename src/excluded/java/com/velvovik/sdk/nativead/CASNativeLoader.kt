package com.velvovik.sdk.nativead

import android.content.Context

import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Native ad loader that delivers native ad content to the callback.
 */
class CASNativeLoader(
    context: Context,
    casId: String,
    callback: NativeAdContentCallback
) {

    /**
     * All loading state lives in this loader. This class keeps no other fields.
     */
    private val loader: NativeAdLoader = NativeAdLoader(context, casId, callback)

    // The loader's request is always a native ad request.
    private val _request: NativeAdRequest
        get() = loader.request as NativeAdRequest

    /**
     * Defines the location where the AdChoices icon is placed in rendered views.
     */
    var adChoicesPlacement: Int
        get() = _request.adChoicesPlacement
        set(value) {
            // The value is stored on the loader's request, so the getter reads back from that same
            // request.
            _request.adChoicesPlacement = value
        }

    /**
     * A Boolean value that determines whether the video begins without sound.
     */
    var isStartVideoMuted: Boolean
        get() = _request.startVideoMuted
        set(value) {
            _request.startVideoMuted = value
        }


    /**
     * Listener for ad impression events.
     */
    var onImpressionListener: OnAdImpressionListener?
        get() = loader.onImpressionListener
        set(value) {
            loader.onImpressionListener = value
        }


    /**
     * True while a load runs, and also while requested ads remain, that is while adsToLoad is
     * above zero.
     */
    val isLoading: Boolean
        get() = loader.isLoading || loader.adsToLoad > 0


    /**
     * Load one new ad for native content.
     */
    fun load() {
        // Overwrites any pending count with exactly one, replacing a larger batch asked for
        // earlier.
        loader.adsToLoad = 1
        loader.load()
    }

    /**
     * Start loading advertising content for native ads.
     *
     * @param maxNumberOfAds The maximum number of ads for loading
     */
    fun load(maxNumberOfAds: Int) {
        // The count is set before load() starts. Zero or negative values are passed on unchanged.
        loader.adsToLoad = maxNumberOfAds
        loader.load()
    }
}
