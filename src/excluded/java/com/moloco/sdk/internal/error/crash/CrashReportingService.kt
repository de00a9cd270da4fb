package com.moloco.sdk.internal.error.crash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.PowerManager
import android.os.Process
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.configs.ReportingConfigSource
import com.moloco.sdk.internal.error.crash.anr.AppExitInfoAnrReporter
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.delivery.CrashDeliveryUseCase
import com.moloco.sdk.internal.error.crash.delivery.CrashReportDeliveryFactory
import com.moloco.sdk.internal.error.crash.delivery.CrashReportSender
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.scheduling.Schedulers
import com.moloco.sdk.internal.services.AdDataService
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.PendingCrashResult
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.config.ConfigService
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Orchestrator for Moloco crash reporting.
 *
 * Builds crash events with [CrashEventBuilder], persists them through
 * [CrashReportRepository] and delivers them. Configured via [enable].
 */
internal class CrashReportingService(
    private val context: Context,
    private val builder: CrashEventBuilder,
    private val repository: CrashReportRepository,
    private val delivery: CrashDeliveryUseCase,
    private val sendPendingUseCase: CrashReportSender,
    private val configService: ConfigService,
    private val appInfoService: AppInfoService,
    private val deviceInfoService: DeviceInfoService,
    private val screenInfoService: ScreenInfoService,
    private val adDataService: AdDataService,
    private val metrics: CrashMetrics,
    private val ioDispatcher: CoroutineContext = Schedulers.instance().io,
    private val nowMillis: () -> Long = DefaultNowMillis,
    private val proguardUuid: String = "",
    private val anrReporter: AppExitInfoAnrReporter? = null,
) : CrashLifecycleHooks {

    /**
     * Immutable snapshot of the live reporting state, swapped as a unit so
     * [onCrash] (called from any thread) never mixes a new endpoint with
     * stale metadata. Null while reporting is disabled.
     */
    internal class ReportingState(
        val reportingUrl: String,
        val baseMetadata: CrashMetadata,
    )

    @Volatile
    private var state: ReportingState? = null

    private val enableInProgress = AtomicBoolean(false)

    private val handlingCrash = AtomicBoolean(false)

    override suspend fun enable(config: ReportingConfigSource) {
        // A disabled config or a blank endpoint returns before the latch is taken, so a later
        // valid call can still enable.
        if (!config.isEnabled() || config.endpointUrl().isBlank()) return
        // Only one enable runs at a time. On success the latch stays set, so later calls return
        // here; only the catch below clears it for a retry.
        if (!enableInProgress.compareAndSet(false, true)) return

        try {
            // Read the pending result once, at enable time, on the IO dispatcher.
            val placementsJson = withContext(ioDispatcher) {
                (adDataService.pendingCrashResult() as? PendingCrashResult.PendingCrashResultSuccess)?.content()
            }
            val metadata = buildMetadata(placementsJson)

            // Wire the database and the delivery factories needed by delivery and scanning.
            CrashReportDb.ensureCreated(context)
            CrashReportDeliveryFactory.setDeliveryFactory { _ -> sendPendingUseCase }
            CrashReportDeliveryFactory.setRepositoryFactory { _ -> delivery }

            val endpoint = config.endpointUrl()
            // State is published only after metadata and the factories are ready, so onCrash never
            // sees an endpoint with half-wired delivery.
            state = ReportingState(endpoint, metadata)
            metrics.setEnabled(true)
            MolocoLogger.info(TAG, "Crash reporting enabled — endpoint=$endpoint")

            // The ANR scan reads the state just published and uses this endpoint; it must run
            // after the assignment above or it returns early.
            scanAnrExitInfo(endpoint)
            scanPendingCrashes()
        } catch (error: Throwable) {
            // Any failure before or after publishing turns metrics off. A state already set stays
            // set, so onCrash may still capture.
            metrics.setEnabled(false)
            MolocoLogger.error(TAG, "Crash reporting enable failed", error)
            // Release the latch so a later call can still enable.
            enableInProgress.set(false)
        }
    }

    /**
     * Scans the OS-recorded [android.app.ApplicationExitInfo] history and
     * persists ANR reports through [AppExitInfoAnrReporter]; failures are
     * logged and non-fatal.
     */
    private fun scanAnrExitInfo(endpoint: String) {
        val reporter = anrReporter ?: return
        try {
            // Null here means reporting was never enabled, so nothing is scanned.
            val current = state ?: return
            // The callback gets each persisted row and routes it like onCrash: direct delivery
            // only when the WorkManager path is off.
            val persisted = reporter.scanAnrs(current.baseMetadata, endpoint) { rowId, eventId ->
                if (!DeliveryPolicy.usesWorkManager(configService)) {
                    delivery.deliver(rowId, eventId)
                }
            }
            if (persisted > 0) {
                MolocoLogger.info(TAG, "Persisted $persisted ANR report(s) from ApplicationExitInfo")
            }
        } catch (error: Throwable) {
            MolocoLogger.error(TAG, "ANR scan failed", error)
            metrics.recordFailure("anr_scan")
        }
    }

    /** True when the device is in battery-saver mode; false if it cannot be determined. */
    private fun isPowerSaveMode(): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing or unexpected service yields null, which compares unequal to true and
            // reads as false.
            powerManager?.isPowerSaveMode == true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Walks [throwable] and its cause chain (cycle-safe via an identity set,
     * bounded by [MAX_CAUSE_DEPTH]) and returns true if ANY frame belongs to
     * the crash pipeline. Hitting the depth cap returns false.
     */
    private fun isSelfCrash(throwable: Throwable): Boolean {
        // Identity, not equals, decides whether a throwable was seen, so a Throwable subclass with
        // its own equals cannot make two distinct causes look like one.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        var depth = 0
        // The loop stops on the first of three limits: the chain ends, MAX_CAUSE_DEPTH causes have
        // been checked, or a throwable seen before comes back (add returns false), so a cause
        // cycle ends the walk instead of looping forever.
        while (current != null && depth < MAX_CAUSE_DEPTH && seen.add(current)) {
            if (current.stackTrace.any { FrameFilter.isSelfCrashFrame(it.className) }) {
                return true
            }
            current = current.cause
            depth++
        }
        return false
    }

    /** The active reporting endpoint, or null while reporting is disabled. */
    override fun endpoint(): String? = state?.reportingUrl

    /**
     * Re-point crash delivery at [url].
     *
     * A blank [url] is ignored (no endpoint to switch to); a missing state
     * (reporting disabled) is ignored too.
     */
    override fun overrideEndpoint(url: String) {
        if (url.isBlank()) return
        val current = state ?: return
        // Only the URL changes; the metadata built at enable time is carried over into a new
        // snapshot rather than mutated in place.
        state = ReportingState(url, current.baseMetadata)
        MolocoLogger.info(TAG, "Crash reporting endpoint overridden — endpoint=$url")
    }

    /**
     * The crash entry point. Builds the event on the crashing thread,
     * persists it, and delivers it directly unless the delivery policy routes
     * it elsewhere. Failures are logged and swallowed so they do not mask
     * the original crash.
     */
    override fun onCrash(throwable: Throwable) {
        // A crash raised while a crash is already being handled must not
        // produce a second event.
        if (!handlingCrash.compareAndSet(false, true)) return
        try {
            // Read once so the endpoint and metadata used below come from the same snapshot even
            // if overrideEndpoint swaps state meanwhile.
            val current = state
            if (current == null) {
                MolocoLogger.debug(TAG, "onCrash ignored — reporting not enabled")
                return
            }

            // Self-crash guard: if any cause-chain frame is from the crash
            // pipeline's own classes, the exception originated there, so drop
            // it before capture and storage.
            if (isSelfCrash(throwable)) {
                MolocoLogger.debug(
                    TAG,
                    "onCrash ignored — crash originates in the crash pipeline (self-crash guard)",
                )
                return
            }

            // Counted before building and storing, so a capture is recorded even if a later step
            // throws.
            metrics.recordCapture()

            // The event is built on the crashing thread, so this is the thread that threw.
            val crashingThread = Thread.currentThread()
            val report = builder.build(
                throwable = throwable,
                crashedThread = crashingThread,
                metadata = current.baseMetadata,
                nowMillis = nowMillis(),
            )
            // A null row id means nothing was stored, and nothing can be delivered by row.
            val rowId = repository.store(
                report = report,
                storageOptions = current.baseMetadata.storageOptions(),
                endpoint = current.reportingUrl,
                nowMillis = nowMillis(),
            )
            if (rowId != null) {
                val usesWorkManager = DeliveryPolicy.usesWorkManager(configService)
                // Event identity and delivery-path routing, in one line.
                MolocoLogger.info(
                    TAG,
                    "Moloco crash captured — eventId=${report.eventId}, rowId=$rowId, " +
                        "endpoint=${current.reportingUrl}, wmEnqueue=${!usesWorkManager}",
                )
                // With the WorkManager path on, the stored row is left for the scheduled sender
                // instead of being sent here.
                if (!usesWorkManager) {
                    // Deliver by the row just inserted.
                    delivery.deliver(rowId, report.eventId)
                }
            } else {
                MolocoLogger.warn(
                    TAG,
                    "Moloco crash captured but not persisted (eventId=${report.eventId})",
                )
            }
        } catch (error: Throwable) {
            // Swallowed so a reporting failure does not replace the crash being handled.
            metrics.recordFailure("on_crash")
            MolocoLogger.error(TAG, "Crash reporting failed", error)
        } finally {
            // Cleared in finally so an early return or a failure still lets the next crash be
            // handled.
            handlingCrash.set(false)
        }
    }

    private fun buildMetadata(pendingContent: String?): CrashMetadata {
        val appInfo = appInfoService()
        val deviceInfo = deviceInfoService.deviceInfo()
        val screenInfo = screenInfoService.screenInfo()
        // Debug when the app's FLAG_DEBUGGABLE bit is set, release otherwise.
        val env = if (isDebuggable()) DEBUG_BUILD_TYPE else RELEASE_BUILD_TYPE
        val vmVersion = System.getProperty("java.vm.version")
        return CrashMetadata(
            sdkVersion = "4.13.0",
            proguard = proguardUuid,
            appPackage = appInfo.packageName,
            appName = appInfo.appName,
            appVersion = appInfo.versionName,
            appBuild = appInfo.buildNumber,
            env = env,
            osVersion = deviceInfo.osVersion,
            deviceModel = deviceInfo.deviceModel,
            deviceArch = Build.SUPPORTED_ABIS?.firstOrNull() ?: "",
            language = Locale.getDefault().toString(),
            screenWidth = screenInfo.widthPx,
            screenHeight = screenInfo.heightPx,
            isEmulator = isEmulator(),
            manufacturer = deviceInfo.manufacturer,
            buildId = Build.DISPLAY ?: "",
            sdkInt = deviceInfo.apiLevel,
            vmVersion = vmVersion,
            pendingContent = pendingContent,
            networkType = null,
            country = Locale.getDefault().country,
            powerSave = isPowerSaveMode().toString(),
            debugId = Process.myPid().toString(),
        )
    }

    private fun isDebuggable(): Boolean {
        val flags = context.applicationInfo.flags
        // FLAG_DEBUGGABLE is a single bit in flags; any nonzero result of the mask means it is
        // set.
        return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun isEmulator(): Boolean {
        // Each check is null-safe: a null Build field counts as no match, not as an emulator.
        return Build.FINGERPRINT?.contains("generic") == true ||
            Build.FINGERPRINT?.contains("emulator") == true ||
            Build.MODEL?.contains("Emulator") == true ||
            Build.MODEL?.contains("sdk_gphone") == true ||
            Build.HARDWARE?.contains("ranchu") == true ||
            Build.HARDWARE?.contains("goldfish") == true
    }

    /**
     * After enabling, sweeps for crashes persisted earlier. Routes by
     * delivery policy, like the direct delivery in [onCrash].
     */
    private suspend fun scanPendingCrashes() {
        // When delivery is disabled no sweep runs at all, on either path.
        if (DeliveryPolicy.isDisabled(configService)) return
        try {
            // Same routing as onCrash: the WorkManager path hands the sweep to the sender with a
            // scan reason, otherwise rows are delivered directly.
            if (DeliveryPolicy.usesWorkManager(configService)) {
                sendPendingUseCase.send("app_start_scan")
            } else {
                delivery.sendPending()
            }
        } catch (error: Throwable) {
            MolocoLogger.error(TAG, "Pending crash report scan failed", error)
            metrics.recordFailure("pending_scan")
        }
    }

    /**
     * Default clock; tests can pass another nowMillis to get fixed timestamps.
     */
    private object DefaultNowMillis : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }

    private companion object {
        const val TAG = "CrashReportingService"
        const val DEBUG_BUILD_TYPE = "debug"
        const val RELEASE_BUILD_TYPE = "release"

        /**
         * Cause-chain walk bound for [isSelfCrash]; guards against malformed,
         * very long cause chains.
         */
        const val MAX_CAUSE_DEPTH = 20
    }
}
