package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context

import com.velvovik.internal.content.screen.AppOpenAdController
import com.velvovik.sdk.OnAdImpressionListener

/**
 * App Open Ad loader designed to show an ad
 * when the user returns to the app.
 */
class CASAppOpen(context: Context, casId: String) {

    /**
     * Every public member delegates to this controller. This class holds no other state.
     */
    private val loader = AppOpenAdController(context, casId)


    /**
     * Destroy ad loader and clean memory. Cannot show ad after call this method.
     */
    fun destroy() {
        // After this call the same instance cannot show ads, so showing again needs a new
        // [CASAppOpen].
        loader.destroy()
    }

    /**
     * Listener to be invoked when an ad completely presented with full-screen content or received an error.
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
     * Whether the next ad is loaded automatically.
     */
    var isAutoloadEnabled: Boolean
        get() = loader.isAutoloadEnabled
        set(value) {
            // The setter goes through setAutoloadEnabled, while the getter reads the property
            // directly.
            loader.setAutoloadEnabled(value)
        }

    /**
     * Whether the ad is shown automatically.
     */
    var isAutoshowEnabled: Boolean
        get() = loader.isAutoshowEnabled
        set(value) {
            // Autoshow exists only for App Open. [CASRewarded] has no such switch.
            loader.setAutoshowEnabled(value)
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
     * Displays the App Open full-screen content over the `activity` that you wish to display your ad on.
     *
     * Result will be reported to [contentCallback].
     *
     * @param activity Your app's foreground `Activity`.
     */
    fun show(activity: Activity) {
        // The outcome arrives through [contentCallback], not as a return value.
        loader.show(activity)
    }
}
