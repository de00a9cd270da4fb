/*
 * Turns stored crash reports into unique WorkManager jobs, one per event id, run by
 * CrashReportUploadWorker once the device is connected. Each job carries the row id and event id
 * as input data and retries with exponential backoff from a 30 second base. The policy chosen at
 * scheduling decides what happens when a job for the same event already exists. Any enqueue
 * failure is logged and swallowed.
 */
package com.moloco.sdk.internal.error.crash.delivery

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorker
import java.util.concurrent.TimeUnit

internal class WorkManagerCrashReportDelivery(
    private val persistentWorker: PersistentWorker,
    private val repository: CrashReportRepository,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : CrashDeliveryUseCase {

    override fun schedule(rowId: Long, eventId: String) {
        // KEEP leaves an existing job for this event in place, so scheduling the same event twice
        // enqueues it only once.
        enqueueWork(rowId, eventId, delayMillis = 0L, policy = ExistingWorkPolicy.KEEP)
    }

    override fun scheduleWithDelay(rowId: Long, eventId: String, delayMillis: Long) {
        // APPEND_OR_REPLACE chains the new request after an existing job for this event, or
        // replaces that job if it failed or was cancelled.
        enqueueWork(rowId, eventId, delayMillis, policy = ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    override suspend fun scheduleAll() {
        // Re-enqueue each pending report, waiting until its next attempt time.
        repository.getPendingReports(nowMillis()).forEach { report ->
            val delay = (report.nextAttemptTimeMillis - nowMillis()).coerceAtLeast(0L)
            enqueueWork(report.id, report.eventId, delay, ExistingWorkPolicy.KEEP)
        }
    }

    /**
     * The name ties WorkManager's uniqueness check to the event id.
     */
    fun buildWorkName(eventId: String): String = "$WORK_NAME_PREFIX$eventId"

    fun enqueueWork(
        rowId: Long,
        eventId: String,
        delayMillis: Long,
        policy: ExistingWorkPolicy,
    ) {
        runCatching {
            val request = OneTimeWorkRequestBuilder<CrashReportUploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    BACKOFF_DELAY_MILLIS,
                    TimeUnit.MILLISECONDS,
                )
                .setInputData(
                    workDataOf(
                        "crash_report_row_id" to rowId,
                        "crash_report_event_id" to eventId,
                    ),
                )
                .apply {
                    // Only positive delays are set; zero lets the job run as soon as its
                    // constraints allow.
                    if (delayMillis > 0L) {
                        setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                    }
                }
                .build()

            persistentWorker.enqueueUniqueWork(
                uniqueWorkName = buildWorkName(eventId),
                existingWorkPolicy = policy,
                request = request,
            )
        }.onFailure {
            MolocoLogger.error(TAG, "Failed to enqueue crash report delivery", it)
        }
    }

    private companion object {
        const val TAG = "CrashReportDelivery"
        const val BACKOFF_DELAY_MILLIS = 30_000L
        const val WORK_NAME_PREFIX = "moloco_crash_report_"
    }
}
