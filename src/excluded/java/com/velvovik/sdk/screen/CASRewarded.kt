package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context

import com.velvovik.internal.content.screen.RewardedAdController
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Rewarded ad loader to load a rewarded ad and show it on full screen.
 */
class CASRewarded(context: Context, casId: String) {

    /**
     * Every public member delegates to this controller. This class holds no other state.
     */
    private val loader = RewardedAdController(context, casId)


    /**
     * Destroy ad loader and clean memory. Cannot show ad after call this method.
     */
    fun destroy() {
        // After this call the same instance cannot show ads, so showing again needs a new
        // [CASRewarded].
        loader.destroy()
    }

    /**
     * Listener to be invoked when an ad completely presented or hidden full-screen content or received an error.
     */
    var contentCallback: ScreenAdContentCallback?
        get() = loader.contentCallback
        set(value) {
            loader.contentCallback = value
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
     * Turns On/Off autoload of the next rewarded ad.
     */
    var isAutoloadEnabled: Boolean
        get() = loader.isAutoloadEnabled
        set(value) {
            // The setter goes through setAutoloadEnabled, while the getter reads the property
            // directly.
            loader.setAutoloadEnabled(value)
        }

    /**
     * Returns true if the ad has already been loaded.
     *
     * If false, that means there are no ads ready to show.
     */
    val isLoaded: Boolean
        get() = loader.isLoaded()

    /**
     * Load new ad for full-screen content.
     *
     * Result will be reported to [contentCallback].
     */
    fun load() {
        // No result is returned. Success or failure is reported only through [contentCallback].
        loader.load()
    }

    /**
     * Displays the rewarded ad over the `activity`
     * that you wish to display your ad on and set callback for rewarded.
     *
     * Result will be reported to [contentCallback].
     *
     * @param activity Your app's foreground `Activity`.
     * @param listener Callback of rewarding response. Indicate when reward was earned.
     */
    fun show(activity: Activity, listener: OnRewardEarnedListener) {
        // The listener is stored before show starts. Each show replaces the listener from the
        // previous call.
        loader.rewardListener = listener
        loader.show(activity)
    }
}
