/*
 * Keeps crash reports in the local data source under limits from the tunables. The tunables are
 * invoked again on each save or pending-report query, so a changed configuration applies on the
 * next call. Saving serializes the report to JSON, trims the oldest rows to make room, then
 * inserts. Reading filters by age and caps the result by a count from the data source.
 */
package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.CrashReportingTunables
import com.moloco.sdk.internal.error.crash.data.local.CrashReportLocalDataSource
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportRecord
import com.moloco.sdk.internal.error.crash.model.CrashReportSerializer

internal class CrashReportRepositoryImpl(
    private val localDataSource: CrashReportLocalDataSource,
    private val tunables: () -> CrashReportingTunables =
        { CrashReportingTunables.createDefault() },
) : CrashReportRepository {
    override suspend fun deleteReport(id: Long) {
        localDataSource.deleteReport(id)
    }

    override suspend fun getPendingReports(nowMillis: Long): List<CrashReportRecord> {
        val t = tunables()
        // Only reports within the max age are pending, at most as many as the count allows.
        val since = nowMillis - t.maxReportAgeMillis
        val count = localDataSource.countReports(since, t.pendingReportLimit)
        return localDataSource.getAllReports().filter { it.reportTimestampMillis >= since }.take(count)
    }

    override suspend fun deleteReportsBefore(timestamp: Long) {
        localDataSource.deleteReportsBefore(timestamp)
    }

    override suspend fun getReport(id: Long): CrashReportRecord? =
        localDataSource.getReport(id)

    // Not a suspend function; any exception from serializing, trimming or inserting yields null
    // instead of propagating.
    override fun saveReport(
        report: CrashReport,
        crashAppVersion: String,
        reportingUrl: String,
        nowMillis: Long,
    ): Long? = runCatching {
        val json = CrashReportSerializer.toJson(report)
        // Drop the oldest reports so the new one fits within the configured maximum.
        val overflow = localDataSource.getReportCount() - tunables().maxStoredReports + 1
        // With 10 stored and a maximum of 10, overflow is 1, so one row is deleted; zero or less
        // deletes nothing.
        if (overflow > 0) {
            localDataSource.deleteOldestReports(overflow)
        }
        // The report holds whole seconds while storage uses milliseconds, so 1_700 s is stored as
        // 1_700_000 ms.
        localDataSource.insertReport(
            eventId = report.eventId,
            reportJson = json,
            crashAppVersion = crashAppVersion,
            reportingUrl = reportingUrl,
            reportTimeMillis = 1000 * report.timestampSeconds,
            savedAtMillis = nowMillis,
        )
    }.getOrNull()

    override suspend fun deleteReportsInRange(start: Long, end: Long) {
        localDataSource.deleteReportsInRange(start, end)
    }
}
