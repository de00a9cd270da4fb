/*
 * Adapts the crash report DAO to the local data source interface. Inserts build a
 * CrashReportEntity, reads map entities to CrashReportRecord through toModel, and the remaining
 * methods forward to the matching DAO call. Beyond mapping, the only translation is that the DAO's
 * INVALID_ID row id becomes null.
 */
package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.CrashReportRecord

internal class CrashReportLocalDataSourceImpl(
    private val dao: CrashReportDao,
) : CrashReportLocalDataSource {
    override fun insertReport(
        eventId: String,
        reportJson: String,
        crashAppVersion: String,
        reportingUrl: String,
        reportTimeMillis: Long,
        savedAtMillis: Long,
    ): Long? {
        val rowId = dao.insert(
            CrashReportEntity(
                eventId = eventId,
                reportJson = reportJson,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                reportTimestampMillis = reportTimeMillis,
                savedAtMillis = savedAtMillis,
            ),
        )
        // Callers such as the repository's saveReport get either a real row id or null, never the
        // INVALID_ID sentinel.
        return if (rowId == INVALID_ID) null else rowId
    }

    override suspend fun getReport(id: Long): CrashReportRecord? =
        dao.getById(id)?.toModel()

    override suspend fun deleteReport(id: Long) {
        dao.deleteById(id)
    }

    override fun getReportCount(): Int = dao.count()

    override fun deleteOldestReports(count: Int) {
        dao.deleteOldest(count)
    }

    override suspend fun getAllReports(): List<CrashReportRecord> =
        dao.getAll().map { it.toModel() }

    override suspend fun deleteReportsBefore(timestamp: Long) {
        dao.deleteOlderThan(timestamp)
    }

    override suspend fun deleteReportsInRange(start: Long, end: Long) {
        dao.deleteInRange(start, end)
    }

    /**
     * The limit is handed to the DAO unchanged; how it bounds the count depends on the DAO query.
     */
    override suspend fun countReports(since: Long, limit: Int): Int =
        dao.countSince(since, limit)

    /**
     * The retry fields attemptCount and nextAttemptTimeMillis come from the entity, since
     * insertReport never sets them.
     */
    fun CrashReportEntity.toModel() = CrashReportRecord(
        id = this.id,
        eventId = eventId,
        reportJson = reportJson,
        crashAppVersion = crashAppVersion,
        reportingUrl = reportingUrl,
        reportTimestampMillis = reportTimestampMillis,
        attemptCount = attemptCount,
        nextAttemptTimeMillis = nextAttemptTimeMillis,
        savedAtMillis = savedAtMillis,
    )

    private companion object {
        const val INVALID_ID = -1L
    }
}
