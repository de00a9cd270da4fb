package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation identifies the error from the list below
 * that is provided in the callbacks if there was an ad loading failure.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AdErrorCode {

    /**
     * The ad request is invalid. Generally due to network connectivity.
     */
    int INTERNAL_ERROR = 0;

    /**
     * The ad is not ready, please try again later.
     */
    int NOT_READY = 1;

    /**
     * The ad request timed out.
     */
    int TIMEOUT = 2;

    /**
     * The ad request was successful,
     * but no ad was returned due to lack of ad inventory.
     */
    int NO_FILL = 3;

    /**
     * The ad request was unsuccessful due to
     * having received too many of the same ad request.
     */
    int REACHED_CAP = 6;

    /**
     * The SDK was not initialized before the ad request was made.
     */
    int NOT_INITIALIZED = 7;

    /**
     * Error if no connection timed out or no Internet permission
     * in AndroidManifest.xml.
     */
    int NO_CONNECTION = 8;

    /**
     * Missing or invalid media source configuration keys.
     */
    int CONFIGURATION_ERROR = 10;

    /**
     * Don't wait between requests.
     * SDK sets it by self during initialization.
     */
    int NOT_PASSED_INTERVAL = 11;

    /**
     * Banner ad failed to load because Activity with fullscreen theme ad already shown
     */
    int ALREADY_DISPLAYED = 12;

    /**
     * Banner ad failed to load because Activity context unavailable or was not on foreground.
     */
    int NOT_FOREGROUND = 13;

}
