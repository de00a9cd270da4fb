/*
 * Turns ANR entries from the process exit history into persisted crash reports, one per ANR whose
 * trace has an in-app frame. scanAnrs wraps persistAnrs, which loads a timestamp watermark and
 * keeps only ANR records newer than both the watermark and the TTL. It walks those records oldest
 * first. For each one, toCrashReport reads and parses the trace and assembles the report, and the
 * repository stores it. The watermark is written back once per non-empty scan, and summary exposes
 * the latest outcome. Limits are read from tunables() at each use.
 */
package com.moloco.sdk.internal.error.crash.anr

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.CrashMetrics
import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.FrameFilter
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.model.BundleInfo
import com.moloco.sdk.internal.error.crash.model.CrashMetadata
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportBody
import com.moloco.sdk.internal.error.crash.model.DeviceInfo
import com.moloco.sdk.internal.error.crash.model.ErrorList
import com.moloco.sdk.internal.error.crash.model.ExceptionInfo
import com.moloco.sdk.internal.error.crash.model.Mechanism
import com.moloco.sdk.internal.error.crash.model.OsInfo
import com.moloco.sdk.internal.error.crash.model.ReportApp
import com.moloco.sdk.internal.error.crash.model.ReportIdGenerator
import com.moloco.sdk.internal.error.crash.model.ReportIdentifier
import com.moloco.sdk.internal.error.crash.model.ReportTag
import com.moloco.sdk.internal.error.crash.model.ReportTags
import com.moloco.sdk.internal.error.crash.model.RuntimeInfo
import com.moloco.sdk.internal.error.crash.model.StackFrame
import com.moloco.sdk.internal.error.crash.model.StackTrace
import com.moloco.sdk.internal.error.crash.model.ThreadDump
import com.moloco.sdk.internal.error.crash.model.ThreadSnapshot

/**
 * Converts ANR entries of the application exit history into [CrashReport] instances and persists them.
 *
 * At most [MAX_EXIT_RECORDS] records are read. A watermark prevents re-reporting the same ANR. Records older than
 * [CrashReportingTunables.reportTtlMs] are dropped without persisting.
 *
 * Output is bounded by [CrashReportingTunables.maxAnrsPerScan]: further ANRs are advanced past but not persisted.
 */
internal class AppExitInfoAnrReporter(
    private val exitInfoSource: ExitInfoSource,
    private val watermarkStore: WatermarkStore,
    private val traceParser: TraceParser,
    private val repository: CrashReportRepository,
    private val metrics: CrashMetrics,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val tunables: () -> CrashReportingTunables = { CrashReportingTunables.DEFAULT },
) {
    // @Volatile so that a summary() call on another thread sees the string written by the latest
    // scan.
    @Volatile
    private var lastSummary: String? = null

    // Reads the exit history, inspects each trace and persists the resulting reports.
    // Any failure is logged, recorded as a failure metric and yields 0.
    fun scanAnrs(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (id: Long, reportId: String) -> Unit = { _, _ -> },
    ): Int =
        try {
            persistAnrs(metadata, reportingUrl, onPersisted)
        } catch (t: Throwable) {
            // Throwable is caught, so errors as well as exceptions end in a failure summary and a
            // count of 0. The watermark is not saved on this path, so the same records are read
            // again on the next scan.
            MolocoLogger.error(TAG, "ANR scan failed", t)
            lastSummary = "failed: ${t.javaClass.simpleName}"
            metrics.recordFailure("anr_reporter")
            0
        }

    private fun persistAnrs(
        metadata: CrashMetadata,
        reportingUrl: String,
        onPersisted: (id: Long, reportId: String) -> Unit,
    ): Int {
        // now is captured once, so the TTL filter and every save in this scan use the same
        // instant.
        val now = nowMillis()
        var watermark = watermarkStore.load()

        // Timestamps must be strictly greater than the watermark, so the record that set it is not
        // read again. With the default 10-day TTL and now = 1_000_000_000, a record must be newer
        // than 136_000_000. Sorting oldest first keeps the watermark rising through the loop.
        val records =
            exitInfoSource
                .recent(MAX_EXIT_RECORDS)
                .filter { it.reason == REASON_ANR }
                .filter { it.timestampMillis > watermark }
                .filter { it.timestampMillis > now - tunables().reportTtlMs }
                .sortedBy { it.timestampMillis }

        // Returns before the store is touched, so an empty scan leaves the saved watermark
        // unchanged.
        if (records.isEmpty()) {
            lastSummary = "found=0 persisted=0"
            return 0
        }

        var persisted = 0
        for (record in records) {
            val report = toCrashReport(record, metadata)
            // A record with no readable trace, no identifiable ANR thread or no in-app frame is
            // skipped permanently, because the watermark moves past it.
            if (report == null) {
                watermark = record.timestampMillis
                continue
            }
            // Counted before the cap check, so ANRs dropped by the cap still register as attempts.
            metrics.recordAttempt()
            // Past the cap the watermark still advances. With maxAnrsPerScan = 5 and seven
            // qualifying records, the sixth and seventh are passed over and are not offered in a
            // later scan.
            if (persisted >= tunables().maxAnrsPerScan) {
                watermark = record.timestampMillis
                continue
            }
            // A null id stops the loop without advancing past this record, so it and every later
            // record are read again on the next scan. Records handled before it stay behind the
            // saved watermark.
            val id =
                repository.save(
                    crashReport = report,
                    appVersion = metadata.appVersion,
                    targetUrl = reportingUrl,
                    nowMillis = now,
                ) ?: break
            // onPersisted runs only after a successful save.
            onPersisted(id, report.reportId)
            persisted++
            watermark = record.timestampMillis
        }

        watermarkStore.save(watermark)
        lastSummary = "found=${records.size} persisted=$persisted"
        return persisted
    }

    private fun toCrashReport(
        record: ExitInfoSource.ExitInfoRecord,
        metadata: CrashMetadata,
    ): CrashReport? {
        // The whole trace is read into memory as UTF-8, and use closes the stream even if reading
        // throws. A null stream yields no report.
        val trace = record.traceStream()?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return null
        val threads = traceParser.parse(trace)
        val anrThread = traceParser.findAnrThread(threads) ?: return null

        // The ANR thread needs at least one frame that FrameFilter treats as in-app; otherwise
        // null is returned and the caller skips the record.
        if (anrThread.frames.none { FrameFilter.isInAppFrame(it.className) }) {
            return null
        }

        // The single crash-window value is stored as both the begin and end entries of the
        // metadata.
        val crashWindow = ReportIdGenerator.forTimestamp(record.timestampMillis)
        val reportId = ReportIdGenerator.next()
        val timeSeconds = record.timestampMillis / 1000

        val anrProcess = metadata.processName

        val app = ReportApp(process = metadata.processName)

        // The ANR thread first, followed by the other non-empty threads. Capped at [tunables.maxThreadsPerAnr].
        val selectedThreads =
            buildList {
                // Other threads are excluded by identity (!==), so a thread equal in content to
                // the ANR thread is still kept. With maxThreadsPerAnr = 1, only the ANR thread
                // survives the take.
                add(anrThread)
                threads.filter { it !== anrThread && it.frames.isNotEmpty() }.forEach { add(it) }
            }.take(tunables().maxThreadsPerAnr)

        val threadDump =
            ThreadDump(
                threads =
                    selectedThreads.map { thread ->
                        ThreadSnapshot(
                            id = thread.threadId,
                            isAnr = thread === anrThread,
                            name = thread.name,
                            stack = thread.toStackTrace(),
                        )
                    },
            )

        // A null or blank reportTag leaves tags null instead of producing an empty list.
        val anrTags =
            metadata.reportTag?.takeIf { it.isNotBlank() }?.let { ReportTags(listOf(ReportTag(key = it))) }

        val errors =
            ErrorList(
                listOf(
                    ExceptionInfo(
                        type = ANR_EXCEPTION_TYPE,
                        value = record.description ?: ANR_EXCEPTION_MESSAGE,
                        tid = anrThread.threadId,
                        mechanism = Mechanism("AppExitInfo", handled = false),
                        stack = anrThread.toStackTrace(),
                    ),
                ),
            )

        val body =
            CrashReportBody(
                bundle =
                    BundleInfo(
                        metadata.bundleId,
                        metadata.appName,
                        metadata.appVersion,
                        metadata.appBuild,
                        metadata.sdkVersion,
                    ),
                device =
                    DeviceInfo(
                        deviceId = metadata.deviceId,
                        idfv = metadata.deviceName,
                        model = metadata.deviceModel,
                        manufacturer = metadata.deviceManufacturer,
                        isSimulator = metadata.isSimulator,
                        isTablet = metadata.isTablet,
                        batteryLevel = metadata.isCharging,
                    ),
                os = OsInfo(versionName = metadata.osVersion, buildNumber = metadata.osBuild, name = metadata.apiLevel),
                runtime = RuntimeInfo(engineVersion = metadata.runtimeVersion),
                session = ReportIdentifier(ReportIdGenerator.next(), ReportIdGenerator.next().take(16)),
            )

        // Insertion-ordered headers.
        val headers =
            linkedMapOf(
                "platform" to "android",
                "OS" to "Android ${metadata.osVersion}",
                "App" to metadata.appName,
                "AppVersion" to metadata.appVersion,
                "BundleID" to metadata.bundleId,
                "appVersionMismatch" to "false",
            )

        // idfa and idfv are only included when present.
        val metadataMap: Map<String, Any?> =
            buildMap {
                metadata.idfa?.let { put("idfa", it) }
                // Unlike idfa, idfv is also left out when it is blank.
                metadata.idfv?.ifBlank { null }?.let { put("idfv", it) }
                put("regionFormat", metadata.regionFormat)
                put("lowPowerModeEnabled", metadata.lowPowerModeEnabled)
                put("pid", metadata.pid)
                put(CRASH_WINDOW_BEGIN_KEY, crashWindow)
                put(CRASH_WINDOW_END_KEY, crashWindow)
                // Stored as the string "true" when the record's importance is at most
                // FOREGROUND_IMPORTANCE_LIMIT, so lower importance values count as foreground.
                put(ANR_FOREGROUND_KEY, (record.importance <= FOREGROUND_IMPORTANCE_LIMIT).toString())
            }

        return CrashReport(
            reportId = reportId,
            timeSeconds = timeSeconds,
            app = app,
            anrProcess = anrProcess,
            errors = errors,
            threads = threadDump,
            tags = anrTags,
            body = body,
            headers = headers,
            metadata = metadataMap,
        )
    }

    // Frames are mapped, reversed, then cut with takeLast. This keeps the first maxFramesPerStack
    // frames of the parser's order, listed last to first. For frames [a, b, c, d] and a limit of
    // 2, the result is [b, a].
    private fun TraceParser.ThreadTrace.toStackTrace(): StackTrace =
        StackTrace(
            frames =
                frames.map { frame ->
                    StackFrame(
                        lineno = frame.lineNumber,
                        module = frame.className,
                        function = frame.methodName,
                        filename = frame.fileName,
                        inApp = FrameFilter.isInAppFrame(frame.className),
                    )
                }.reversed().takeLast(tunables().maxFramesPerStack),
        )

    companion object {
        private const val TAG = "AppExitInfoAnrReporter"
        // Exit records are matched against this reason code. FOREGROUND_IMPORTANCE_LIMIT is
        // compared with each record's importance, and MAX_EXIT_RECORDS bounds how many records are
        // requested per scan.
        private const val REASON_ANR = 6
        private const val FOREGROUND_IMPORTANCE_LIMIT: Int = 100
        private const val MAX_EXIT_RECORDS: Int = 16
        private const val REPORT_TTL_MS: Long = 7_776_000_000L
        private const val MAX_ANRS_PER_SCAN: Int = 5
        private const val MAX_THREADS_PER_ANR: Int = 40
        private const val MAX_FRAMES_PER_STACK: Int = 16
        private const val ANR_EXCEPTION_TYPE = "ApplicationNotResponding"
        private const val ANR_EXCEPTION_MESSAGE = "Application Not Responding"
        private const val CRASH_WINDOW_BEGIN_KEY = "crashWindowBegin"
        private const val CRASH_WINDOW_END_KEY = "crashWindowEnd"
        private const val ANR_FOREGROUND_KEY = "anrForeground"
    }

    /** Returns the outcome of the last scan, or null if none has run. */
    fun summary(): String? = lastSummary
}
