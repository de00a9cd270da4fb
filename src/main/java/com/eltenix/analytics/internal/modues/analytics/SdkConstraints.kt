package com.eltenix.analytics.internal.modues.analytics

/**
 * Mutable process-wide values held in a companion object and shared by all callers.
 */
internal class SdkConstraints {
    companion object {
        var abGroupWaiting = 10.0

        var abConfigWaiting = 0.0

        var sdkVersion = "2.6.3"
    }
}
