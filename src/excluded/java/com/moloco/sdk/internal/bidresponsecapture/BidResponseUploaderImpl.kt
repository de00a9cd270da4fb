package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetricsEvent
import com.moloco.sdk.internal.client_metrics_data.MetricTag
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpTimeouts
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Uploads raw bid responses to the upload URL provided by the [UploadGate] capture.
 *
 * The HTTP POST runs on this class's own `scope`. Each scheduled upload attempts at most
 * one POST; on failure the event is recorded as a metric and the bid response is dropped.
 * No retry is made.
 */
internal class BidResponseUploaderImpl(
    private val httpClient: HttpClient,
    private val gate: UploadGate,
    private val publisherIdProvider: () -> String?,
    private val scope: CoroutineScope = DefaultCoroutineScopes.DefaultScopeHolder.get(),
) : BidResponseUploadScheduler {

    /**
     * Captures the bid response through the gate, then schedules a fire-and-forget upload of
     * it. Returns the launched [Job], or `null` when the gate yields no capture,
     * [rawBidResponseJson] is `null`, or scheduling fails.
     *
     * The upload POST is bounded by [TIMEOUT_MILLIS].
     */
    override fun scheduleUpload(
        rawBidResponseJson: String?,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ): Job? = try {
        // The gate is consulted before the null check, so it sees every call, including ones with
        // a null response.
        val capturePoint = gate.capture(rawBidResponseJson)
        // Nothing to upload without a capture or a raw bid response.
        if (capturePoint == null || rawBidResponseJson == null) {
            null
        } else {
            // This returns as soon as the job is launched. The caller never waits on the POST, and
            // failures surface only as metrics and logs.
            scope.launch {
                uploadBidResponse(
                    captured = capturePoint,
                    rawBidResponseJson = rawBidResponseJson,
                    errorCode = errorCode,
                    formatType = adFormatType,
                    recorder = metricsRecorder,
                )
            }
        }
    } catch (cause: Throwable) {
        // Scheduling must never throw.
        MolocoLogger.error(TAG, "Failed to schedule bid response upload", cause)
        // A null return means nothing was scheduled, which is the same result as when there is no
        // capture.
        null
    }

    /**
     * Posts the bid response to the captured upload URL. Records metrics on success/failure.
     */
    private suspend fun uploadBidResponse(
        captured: CapturedBidResponse,
        rawBidResponseJson: String,
        errorCode: Int,
        formatType: AdFormatType,
        recorder: MetricsRecorder,
    ) {
        // The attempt is counted before anything can fail. Each launched upload that is not
        // cancelled therefore ends with exactly one success or one failure event alongside its
        // attempt.
        recordUploadEvent(recorder, ClientMetricsEvent.BidResponseUploadAttempt, formatType)
        try {
            val request = UploadBidResponseRequest(
                rawBidResponse = rawBidResponseJson,
                errorCode = errorCode,
                publisherId = publisherIdProvider()?.takeIf { it.isNotBlank() },
            )
            val body = Json.encodeToString(request)

            MolocoLogger.info(
                TAG,
                "POST bid response → ${captured.uploadUrl} " +
                    "(${rawBidResponseJson.length} chars, error_code=$errorCode)",
            )

            val response = httpClient.post(captured.uploadUrl) {
                setBody(body)
                contentType(ContentType.Application.Json)
                // A request exceeding five seconds throws and is recorded as a failure by the
                // catch below.
                HttpTimeouts.setRequestTimeout(this, TIMEOUT_MILLIS)
            }

            MolocoLogger.info(TAG, "Bid response upload response: ${response.status.value}")

            // Only 2xx counts as success. A 3xx, 4xx or 5xx status, such as 404, is recorded as a
            // failure, and none of them throws here.
            if (response.status.value in 200..299) {
                recordUploadEvent(recorder, ClientMetricsEvent.BidResponseUploadSuccess, formatType)
            } else {
                recordUploadEvent(recorder, ClientMetricsEvent.BidResponseUploadFailure, formatType)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops. Without this rethrow, the
            // Exception catch below would swallow it and record a spurious failure.
            throw e
        } catch (e: Exception) {
            // This is the only failure path for encoding, network or timeout errors. The bid
            // response is logged and dropped.
            MolocoLogger.error(TAG, "Bid response upload failed", e)
            recordUploadEvent(recorder, ClientMetricsEvent.BidResponseUploadFailure, formatType)
            /* DO NOT RETRY */
        }
    }

    private fun recordUploadEvent(
        recorder: MetricsRecorder,
        eventName: ClientMetricsEvent,
        formatType: AdFormatType,
    ) {
        // The ad type tag uses the format's enum name in lower case.
        recorder.recordCountEvent(
            CountEvent(eventName.key).withTag(MetricTag.AdType.key, formatType.name.lowercase()),
        )
    }

    @Serializable
    /**
     * Request body for the bid response upload.
     *
     * @property rawBidResponse raw bid response JSON.
     * @property errorCode error code reported with the bid response.
     * @property publisherId publisher ID, or null when unavailable or blank.
     */
    internal data class UploadBidResponseRequest(
        @SerialName("raw_bid_response") val rawBidResponse: String,
        @SerialName("error_code") val errorCode: Int,
        @SerialName("publisher_id") val publisherId: String? = null,
    )

    private companion object {
        const val TAG = "BidResponseUploader"
        const val TIMEOUT_MILLIS = 5_000L
    }
}
