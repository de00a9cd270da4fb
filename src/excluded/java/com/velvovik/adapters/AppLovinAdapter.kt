/*
 * Connects the AppLovin SDK to the CAS mediation base. initAds validates the app key and collects
 * "Core" unit IDs from the configurations. It then applies privacy and SDK settings, stores the
 * SDK in AppLovinSdkStore and starts initialization with this adapter as listener, so
 * onSdkInitialized completes the pending request. The collected IDs decide the init mode (MAX with
 * ad unit IDs, or "cas" with a plugin version) and are later the allow-list for "Core" placements
 * in loadAd. Runtime setting changes go to whatever SDK the store holds and do nothing when none
 * is stored.
 */
package com.velvovik.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.velvovik.adapters.applovin.AppLovinRewardedZoneLoader
import com.velvovik.adapters.applovin.AppLovinSdkSetup
import com.velvovik.adapters.applovin.AppLovinZoneAdLoader
import com.velvovik.adapters.applovin.AppLovinZoneBannerLoader
import com.velvovik.adapters.applovin.core.AppLovinBannerLoader
import com.velvovik.adapters.applovin.core.AppLovinFullscreenLoader
import com.velvovik.adapters.applovin.core.AppLovinNativeLoader
import com.velvovik.adapters.applovin.core.AppLovinSdkStore
import com.velvovik.mediation.MediationPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdErrorCode
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

open class AppLovinAdapter : MediationAdapterBase(), AppLovinSdk.SdkInitializationListener {

    private val adapterVersion = "0.4.0-beta5"

    /**
     * Private, and this class only adds to it, so IDs gathered by an earlier initAds call remain.
     * A non-empty set selects MAX mode and is the allow-list that validatePlacementId checks.
     */
    private val coreAdUnitIds = HashSet<String>()

    /**
     * The test suite opens only when the "OpenTestSuit" metadata equals exactly "max".
     */
    private fun isOpenTestSuitEnabled() = getMetaData("OpenTestSuit") == "max"

    override fun getNetworkClass() = AppLovinFullscreenActivity::class
    override fun getAdapterVersion() = adapterVersion
    override fun getSDKVersion(): String = AppLovinSdk.VERSION
    override fun getMinSDKVersion() = "13.0.0"

    /**
     * Returns a warning when the manifest declares applovin.sdk.key, otherwise null. Any
     * exception, such as a null metaData bundle, is logged in debug mode only, and null is
     * returned.
     */
    override fun getIntegrationError(context: Context): String? {
        try {
            val appContext = context.applicationContext
            val manager = appContext.packageManager
            val info = manager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            if (info.metaData.containsKey("applovin.sdk.key")) {
                return "The AppLovin SDK was integrated incorrectly." +
                        "\nPlease remove <meta-data> with 'applovin.sdk.key' name from the AndroidManifest.xml."
            }
        } catch (e: Throwable) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: $e")
            }
        }
        return null
    }

    override fun initAds(request: MediationInitAdRequest) {
        // Checks run in order, and the first match fails the request and returns. For example, an
        // empty app ID reports "AppId not configured", not the length error.
        when {
            request.appID.isEmpty() -> {
                request.onFailure(AdError(AdErrorCode.CONFIGURATION_ERROR, "AppId not configured"))
                return
            }
            request.appID.length != 86 -> {
                request.onFailure(AdError(AdErrorCode.CONFIGURATION_ERROR, "AppId is invalid"))
                return
            }
            // A null answer does not block; only an explicit true does.
            request.privacy.isAppliesCOPPA("AppLovin") == true -> {
                request.onFailure(AdError(AdErrorCode.CONFIGURATION_ERROR, "Blocked under COPPA restrictions"))
                return
            }
        }

        // Only configurations labelled "Core" contribute. For example, keys "banner_id", "mrec"
        // and "name" add the first two values as strings, skipping nulls, and duplicates collapse
        // in the set.
        request.configurations.forEach { config ->
            if (config.unitLabel == "Core") {
                val allKeys = config.parameterKeys
                allKeys.forEach { key ->
                    if (key.endsWith("_id") || key.endsWith("mrec")) {
                        val unitID = config.getParameter(key)
                        if (unitID != null) {
                            coreAdUnitIds.add(unitID.toString())
                        }
                    }
                }
            }
        }

        val isMaxCoreEnabled = coreAdUnitIds.isNotEmpty()
        val context =
            if (isMaxCoreEnabled)
                contextService.activity
            else contextService.context

        // Privacy flags are applied before the SDK instance is obtained and initialized.
        onUserPrivacyChanged(request.privacy)

        val sdk = AppLovinSdk.getInstance(context)
        // Stored before the key check, so the store holds this instance even if the check refuses
        // the request.
        AppLovinSdkStore.setSdk(sdk)

        // Check Manifest has defined SDK Key
        val sdkKey = sdk.sdkKey
        // A manifest key equal to the requested app ID is accepted; an empty or null key is
        // ignored.
        if (sdkKey != null && sdkKey.isNotEmpty() && sdkKey != request.appID) {
            request.onFailure(
                AdError(
                    AdErrorCode.CONFIGURATION_ERROR,
                    "Invalid <meta-data> with applovin.sdk.key in the AndroidManifest.xml, please remove it."
                )
            )
            return
        }

        val sdkSettings = sdk.settings

        val adsSettings = CAS.settings
        if (adsSettings.debugMode) {
            sdkSettings.isVerboseLogging = true
        } else {
            sdkSettings.setExtraParameter("disable_all_logs", "true")
        }
        sdkSettings.setExtraParameter("run_in_release_mode", "true")
        CAS.targetingOptions.userID?.let {
            sdkSettings.userIdentifier = it
        }
        // The terms flow and creative debugger are always off; mute follows CAS and is kept in
        // sync by onMuteAdSoundsChanged.
        sdkSettings.termsAndPrivacyPolicyFlowSettings.isEnabled = false
        sdkSettings.isMuted = adsSettings.mutedAdSounds
        sdkSettings.isCreativeDebuggerEnabled = false

        // Runs only in MAX mode and before initialize; exceptions are swallowed, logged only in
        // debug mode, so initialization still proceeds.
        if (isMaxCoreEnabled) {
            try {
                AppLovinSdkSetup.setup(sdk)
            } catch (e: Throwable) {
                if (CAS.settings.debugMode) {
                    Log.d("CAS.AI", "$logTag: $e")
                }
            }
        }

        val initConfig =
            AppLovinSdkInitializationConfiguration.builder(request.appID, context)

        if (isMaxCoreEnabled) {
            initConfig.setMediationProvider("max")
                .setAdUnitIds(coreAdUnitIds.toMutableList())
        } else {
            initConfig.setMediationProvider("cas")
                .setPluginVersion(adapterVersion)
        }

        sdk.initialize(initConfig.build(), this)
    }

    /**
     * Returns false when no SDK has been stored yet.
     */
    override fun isInitialized(): Boolean {
        return AppLovinSdkStore.currentSdk()?.isInitialized == true
    }

    override fun onDebugModeChanged(debug: Boolean) {
        AppLovinSdkStore.currentSdk()?.settings?.isVerboseLogging = debug
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        AppLovinSdkStore.currentSdk()?.settings?.isMuted = muted
    }

    /**
     * Each flag is set only when privacy returns non-null; a null leaves AppLovin's current value
     * untouched.
     */
    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        val context = contextService.context
        privacy.hasConsentGDPR("AppLovin")?.let {
            AppLovinPrivacySettings.setHasUserConsent(it, context)
        }
        privacy.isOutSaleCCPA("AppLovin")?.let {
            AppLovinPrivacySettings.setDoNotSell(it, context)
        }
    }

    /**
     * Order: optional test suite, then onSdkReady with errors swallowed, then success on the
     * pending init request, if one exists.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        if (isOpenTestSuitEnabled()) {
            AppLovinSdkStore.currentSdk()?.showMediationDebugger()
        }

        try {
            AppLovinSdkSetup.onSdkReady()
        } catch (e: Throwable) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: $e")
            }
        }

        getInitRequest()?.onSuccess()
    }

    /**
     * Returns the ID only if it is exactly 16 characters and was collected by initAds. Otherwise
     * it fails the request and returns null, except that a null ID returns null without reporting.
     * Example: a 16-character ID absent from coreAdUnitIds fails with "is not initialized".
     */
    private fun validatePlacementId(request: MediationAdUnitRequest): String? {
        val unitId = request.getUnitId(unique = true)
        when {
            unitId == null -> return null
            unitId.length != 16 -> {
                request.onFailure(AdError(AdErrorCode.CONFIGURATION_ERROR, "Placement ID '${unitId}' must be 16 chars long"))
                return null
            }
            coreAdUnitIds.contains(unitId) -> return unitId
            else -> {
                request.onFailure(AdError(AdErrorCode.CONFIGURATION_ERROR, "Placement ID '${unitId}' is not initialized"))
                return null
            }
        }
    }

    /**
     * A "Core" banner uses AppLovinBannerLoader unless adSizeId is 3. Other banners use the zone
     * loader only for adSizeId 0 or 1, and every remaining case falls back to the base.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        return if (request.unitLabel == "Core") {
            if (request.adSizeId != 3) {
                val unitId = validatePlacementId(request)
                unitId?.let { AppLovinBannerLoader(it) }
            } else super.loadAd(request)
        } else if (request.adSizeId == 0 || request.adSizeId == 1) {
            val unitId = request.getUnitId("zoneID")
            unitId?.let { AppLovinZoneBannerLoader(it) }
        } else super.loadAd(request)
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return if (request.unitLabel == "Core") {
            val unitId = validatePlacementId(request)
            // A null from validatePlacementId yields no loader; the failure has already been
            // reported on the request.
            unitId?.let { AppLovinFullscreenLoader(it, MaxAdFormat.APP_OPEN) }
        } else {
            val unitId = request.getUnitId("zoneID")
            // A request without a "zoneID" unit ID yields no loader.
            unitId?.let { AppLovinZoneAdLoader(it) }
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return if (request.unitLabel == "Core") {
            val unitId = validatePlacementId(request)
            unitId?.let { AppLovinFullscreenLoader(it, MaxAdFormat.INTERSTITIAL) }
        }  else {
            val unitId = request.getUnitId("zoneID")
            unitId?.let { AppLovinZoneAdLoader(it) }
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return if (request.unitLabel == "Core") {
            val unitId = validatePlacementId(request)
            unitId?.let { AppLovinFullscreenLoader(it, MaxAdFormat.REWARDED) }
        }  else {
            val unitId = request.getUnitId("zoneID")
            // Rewarded zones use their own loader rather than AppLovinZoneAdLoader.
            unitId?.let { AppLovinRewardedZoneLoader(it) }
        }
    }

    /**
     * Native ads are served only for "Core"; every other label falls back to the base.
     */
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return if (request.unitLabel == "Core") {
            val unitId = validatePlacementId(request)
            unitId?.let { AppLovinNativeLoader(it) }
        }  else super.loadAd(request)
    }

}
