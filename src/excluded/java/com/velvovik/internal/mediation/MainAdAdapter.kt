/*
 * Sets up the main mediation adapter. Construction builds a RemoteConfig from a saved, default or
 * empty configuration. initAds either reuses an already loaded config, applies the constructed one
 * directly, or runs a ServerConfigRequest built with this adapter. applyRemoteConfig installs the
 * result, pushes it into settings, client info, analytics and privacy, then calls run, which
 * initializes networks, rebuilds per-format adapters and reports success. Format adapters live in
 * a seven-entry array indexed by AdFormat.value and are created lazily by the loadAd calls;
 * onUnitFailed later disables failing units and drops config entries.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.integration.IntegrationRequest
import com.velvovik.internal.services.AdServices
import com.velvovik.internal.impl.AdsImpl
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.ConfigLoader
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.AppIdHelper
import com.velvovik.internal.ServerConfigRequest
import com.velvovik.mediation.MediationInfo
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
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

/**
 * run holds the post-configuration initialization; applyRemoteConfig calls it directly at its end,
 * so every applied config passes through it.
 */
internal class MainAdAdapter(context: Context, casId: String) : MediationAdapterBase(), Runnable {

    /**
     * Holds the last error given to applyRemoteConfig; while non-null, initAds will not reuse the
     * cached config, and a repeat of the same error is ignored.
     */
    @JvmField
    var configError: String? = null

    @JvmField
    var remoteConfig: RemoteConfig = run {
        // setAppID runs before the package id is derived, so appID is already set once field
        // initialization finishes.
        setAppID(casId)
        val packageId = AppIdHelper.toPackageId(casId)

        // Falls back to the given context when no application context is available yet.
        val applicationContext = context.applicationContext ?: context
        var config = ConfigLoader.loadSaved(applicationContext, packageId)
            ?: ConfigLoader.loadDefault(applicationContext, packageId)
            ?: RemoteConfig()

        // In test mode the test config is the base and the loaded one is merged into it, rather
        // than the other way round.
        if (AdServices.isTestMode()) {
            val origin = config
            config = ConfigLoader.createTestConfig()
            config.merge(origin)
        }

        config
    }

    @JvmField
    var adsImpl: AdsImpl? = null

    /**
     * Sized seven, one entry per AdFormat.value; formatAdapters uses the same indexing.
     */
    @JvmField
    val formatSlots = arrayOfNulls<AdRequestSlot>(7)

    @JvmField
    var formatAdapters = arrayOfNulls<FormatAdapter>(7)

    init {
        fieldLogTag = "Main"
    }

    override fun initAds(request: MediationInitAdRequest) {
        // If shrinking has renamed this class, its simple name no longer matches the literal,
        // which is taken as a sign of missing keep rules; it only logs and initialization
        // continues.
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Failed to find some required classes. " +
                    "Please ensure proguard rules have not been omitted from the build.")
        }

        try {
            // Android's org.json provides wrap, so a replacement library without it throws an
            // error here; Throwable is caught so that error is logged instead of crashing.
            JSONObject.wrap(JSONObject.NULL)
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Detected non-Android core JSON library. " +
                    "Please double-check that none of your third party libraries " +
                    "include custom implementation of org.json.JSONObject." +
                    "\n" + Log.getStackTraceString(e))
        }

        // Config loading is skipped only for a test request whose appID has no dot: "demo" with a
        // test request goes straight to applying the constructed config, while "com.sample.game"
        // still loads.
        if (!request.isTestRequest() || appID.contains('.')) {
            // A loaded config with no earlier error is reused; passing null keeps remoteConfig as
            // is and only reapplies it and runs.
            if (remoteConfig.isLoaded && configError == null) {
                if (CAS.settings.debugMode)
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Remote configuration applied from cache")
                applyRemoteConfig(null, null)
            } else {
                // Clearing the error first means a later failure with the same message is not
                // swallowed by the duplicate check in applyRemoteConfig.
                configError = null
                val context = AdServices.contextService.application
                try {
                    val configRequest = ServerConfigRequest(context, this)
                    try {
                        configRequest.buildRequest(context)
                    } catch (t: Throwable) {
                        Log.println(Log.WARN, "CAS.AI", "$logTag: Create server request failed" +
                                "\n" + Log.getStackTraceString(t))
                        // Fall back to a plain GET request with the app id in the query
                        val builder = configRequest.connection.requestBuilder!!
                        // A null requestBuilder throws here; like any throw from running the
                        // request, it reaches the outer catch.
                        builder.url("https://config-server.example/Scr/cas.php?platform=0&bundle=" +
                                configRequest.adapter.appID +
                                "&hash=" + ServerConfigRequest.hash(configRequest.adapter.appID) +
                                "&sdk=5004000")
                        builder.get()
                    }
                    configRequest.run()
                } catch (t: Throwable) {
                    Log.println(Log.ERROR, "CAS.AI", "$logTag: Invalid request body" +
                            "\n" + Log.getStackTraceString(t))
                    // The current config is reapplied with an error, so initialization still
                    // completes on cached or default data; a second identical error is ignored.
                    applyRemoteConfig(remoteConfig, "Verification failed")
                }
            }
        } else {
            applyRemoteConfig(null, null)
        }
    }

    override fun loadAd(request: MediationBannerAdRequest) = getAdLoader(request)

    override fun loadAd(request: MediationInterstitialAdRequest) = getAdLoader(request)

    override fun loadAd(request: MediationRewardedAdRequest) = getAdLoader(request)

    override fun loadAd(request: MediationNativeAdRequest) = getAdLoader(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        // Unlike getAdLoader, this path builds an adapter even before initialization and reports
        // NOT_INITIALIZED instead of CONFIGURATION_ERROR when none could be created while
        // uninitialized.
        val index = request.format.value
        var adapter = formatAdapters[index]
        if (adapter == null) {
            val config = remoteConfig
            adapter = FormatAdapterFactory.create(
                request.format,
                appID,
                config, config.formatWeights[index]
            )
            // A null result is stored too, so the next call tries creation again.
            formatAdapters[index] = adapter
        }
        if (adapter == null) {
            request.onFailure(AdError(if (isInitialized) AdErrorCode.CONFIGURATION_ERROR else AdErrorCode.NOT_INITIALIZED))
        }
        return adapter
    }

    /**
     * Shared by the banner, interstitial, rewarded and native loadAd calls; it returns the cached
     * FormatAdapter or creates one with the format's weight from remoteConfig. For example, a
     * format value of 7 fails as NOT_INITIALIZED because 7 is not a valid index of the seven-entry
     * array.
     */
    fun getAdLoader(request: MediationAdUnitRequest): FormatAdapter? {
        val index = request.format.value
        // NOT_INITIALIZED is reported before initialization or when the format index is outside
        // the adapter array; the array holds seven entries.
        if (!isInitialized || formatAdapters.size <= index) {
            request.onFailure(AdError(AdErrorCode.NOT_INITIALIZED))
            return null
        }

        var adapter = formatAdapters[index]
        if (adapter == null) {
            val config = remoteConfig
            adapter = FormatAdapterFactory.create(
                request.format,
                appID,
                config, config.formatWeights[index]
            )
            // Null is stored as well, so a later config can still yield an adapter on retry.
            formatAdapters[index] = adapter
        }
        if (adapter == null) {
            request.onFailure(AdError(AdErrorCode.CONFIGURATION_ERROR,
                "CAS Id '$appID' has no configuration for the ${request.format.label} Ad format. " +
                        "Please contact our manager."))
        }
        return adapter
    }

    override fun run() {
        // Once AdServices treats this adapter as initialized, further run calls do nothing.
        if (AdServices.isInitializedFor(this)) return
        // When the consent flow accepts the config and that completes initialization, the
        // remaining steps are skipped.
        if (AdServices.consentFlow.applyConfig(remoteConfig) && AdServices.isInitializedFor(this)) return

        if (AdServices.isTestMode()) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: [${CAS.getSDKVersion()}] Initialization complete in TEST AD MODE '$appID'\n" +
                    "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                    "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                    "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        } else {
            Log.println(Log.INFO, "CAS.AI", "$logTag: [${CAS.getSDKVersion()}] Initialization complete with id '$appID' in ${remoteConfig.countryCode}")
        }

        // Marking the config loaded makes later initAds calls take the cached path.
        remoteConfig.isLoaded = true
        for (network in remoteConfig.initNetworks) {
            // Only networks listed in initNetworks and also present in networks are initialized.
            if (remoteConfig.networks.none { it.networkId == network }) continue
            val adapter = AdContentFactory.create(
                AdServices.adapterRegistry.createAdapter(network, null),
                null, appID, network, null
            )
            adapter?.buildAndInit()
        }

        // The OpenTestSuit value selects a single network for early initialization; any other
        // value, including none, does nothing.
        when (AdServices.getString("OpenTestSuit")) {
            "admob" -> {
                if (CAS.settings.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: ${AdNetwork.getDisplayName(AdSourceId.GOOGLE_ADS)} Begin early init for Test Suit")
                val adapter = AdContentFactory.create(
                    AdServices.adapterRegistry.createAdapter(AdSourceId.GOOGLE_ADS, null),
                    null, appID, AdSourceId.GOOGLE_ADS, null
                )
                adapter?.buildAndInit()
            }
            "max" -> {
                if (CAS.settings.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: ${AdNetwork.getDisplayName(AdSourceId.APPLOVIN)} Begin early init for Test Suit")
                val adapter = AdContentFactory.create(
                    AdServices.adapterRegistry.createAdapter(AdSourceId.APPLOVIN, null),
                    null, appID, AdSourceId.APPLOVIN, null
                )
                adapter?.buildAndInit()
            }
            "is" -> {
                if (CAS.settings.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: ${AdNetwork.getDisplayName(AdSourceId.IRONSOURCE)} Begin early init for Test Suit")
                val adapter = AdContentFactory.create(
                    AdServices.adapterRegistry.createAdapter(AdSourceId.IRONSOURCE, null),
                    null, appID, AdSourceId.IRONSOURCE, null
                )
                adapter?.buildAndInit()
            }
            "cas" -> {
                val impl = adsImpl
                if (impl != null) {
                    val request = IntegrationRequest(impl)
                    // The integration request is handed to CASHandler only when adsImpl exists and
                    // the request resolved an activity.
                    if (request.activity != null) {
                        CASHandler.main(2000, request)
                    }
                }
            }
        }

        // Recreate the format adapters with the applied configuration
        for (index in formatAdapters.indices) {
            val currentAdapter = formatAdapters[index]
            // An empty entry stays empty. An existing adapter is rebuilt from the new config,
            // takes over the old controller and view contexts and is started. The old one loses
            // its controllerContext and its slots are destroyed even when creation returns null,
            // which leaves that entry null.
            formatAdapters[index] = if (currentAdapter == null) null else {
                val config = remoteConfig
                FormatAdapterFactory.create(
                    currentAdapter.format,
                    appID,
                    config, config.formatWeights[currentAdapter.format.value]
                )?.apply {
                    controllerContext = currentAdapter.controllerContext
                    viewContext = currentAdapter.viewContext
                    start()
                }.also {
                    currentAdapter.controllerContext = null
                    for (unit in currentAdapter.slots)
                        unit.destroy()
                }
            }
        }

        for (network in remoteConfig.networks)
            // initData is cleared only after the network and format adapters above have been
            // built.
            network.initData = null

        // Success is reported only after the format adapters have been rebuilt.
        initRequest?.onSuccess()

        adsImpl?.let {
            // Loading mode 5 disables automatic loading
            val isAllow = CAS.settings.loadingMode != 5
            // Bit 2 of adTypeFlags gates formatSlots and bit 4 gates rewardedSlots. For example,
            // flags 6 with loading mode 0 enable both, while loading mode 5 disables both whatever
            // the flags.
            it.formatSlots.autoloadEnabled = isAllow && (it.adTypeFlags and 2) == 2
            it.rewardedSlots.autoloadEnabled = isAllow && (it.adTypeFlags and 4) == 4
        }
    }

    fun applyRemoteConfig(config: RemoteConfig?, error: String?) {
        // Only a repeated non-null error returns early: two "Connection failed" calls in a row
        // leave the second with no effect, while a null error always proceeds.
        if (error != null && configError == error) return
        configError = error

        if (config != null) {
            if (CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Apply new remote configuration")
            // Test mode merges the new values into the current config so the test base is kept;
            // otherwise the new config replaces it.
            if (AdServices.isTestMode()) {
                remoteConfig.merge(config)
            } else {
                remoteConfig = config
            }
        } else if (error == "Connection failed" && remoteConfig.networks.isEmpty()) {
            if (CAS.settings.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: No internet connection. Mediation config not found.")
            initRequest?.onFailure(AdError.NO_CONNECTION)
            return
        }

        (CAS.settings as AdsSettingsImpl).applyRemote(remoteConfig)
        AdServices.clientInfo.applyRemote(remoteConfig)
        AdServices.analytics.applyRemote(remoteConfig)
        AdServices.privacy.applyRemote(remoteConfig)

        // Runs initialization with whichever config is now current, including when config was
        // null.
        run()
    }

    fun onUnitFailed(format: AdFormat, reason: Int, error: AdError?,
                     retryAfter: MediationInfo?, networkName: String?) {
        CASHandler.selft {
            var name = networkName
            // Reasons 1 and 2 disable every unit of this format whose sourceName equals the
            // network name; the name falls back to retryAfter.net.
            if (reason == 1 || reason == 2) {
                // Reasons 1 and 2 need a network name; without networkName or retryAfter.net
                // nothing is disabled.
                if (name == null) {
                    name = retryAfter?.net
                }
                if (name != null) {
                    val manager = formatAdapters[format.value]
                    // No adapter exists when this format was never loaded, so there are no units
                    // to disable.
                    if (manager != null) {
                        var unit: AdUnit
                        for (slot in manager.slots) {
                            for (index in 0 until slot.unitCount()) {
                                unit = slot.getUnit(index)
                                if (unit.sourceName == name) {
                                    unit.invalidate()
                                    unit.setError(error)
                                    manager.disableUnit(unit, slot)
                                    Log.println(Log.WARN, "CAS.AI", "${unit.logTag}: Unit disabled as invalid")
                                }
                            }
                        }
                    }
                }
            }

            // The config entry is removed only for a "Core" retryAfter with reason 1 or 4. Reason
            // 2 therefore disables units but keeps the entry, reason 4 removes the entry without
            // disabling units, and reason 1 does both.
            if (retryAfter == null
                || retryAfter.label != "Core"
                || reason != 1 && reason != 4
            ) return@selft

            remoteConfig.formatUnits[format.value]?.remove(retryAfter)
            Log.println(Log.WARN, "CAS.AI", "$logTag: ${retryAfter.identifier} configuration disabled as invalid")
        }
    }

    override fun getNetworkClass() = CAS::class

    override fun getAdapterVersion() = "4.0.0-beta5"

    override fun getSDKVersion() = "4.0.0-beta5"
}
