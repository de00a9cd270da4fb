/*
 * Holds the limits for stored reports, delivery attempts, report lifetime and the size of ANR
 * traces. DEFAULT supplies any value the init response omits. MILLIS_PER_DAY equals 24 × 60 × 60 ×
 * 1000, so the default lifetime is 864_000_000 ms.
 */
package com.moloco.sdk.internal.error.crash

data class CrashReportingTunables(
    val maxStoredReports: Int,
    val maxDeliveryAttempts: Int,
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    val maxCauseChainDepth: Int,
) {
    companion object {
        private const val MILLIS_PER_DAY = 86_400_000L

        val DEFAULT =
            CrashReportingTunables(
                maxStoredReports = 20,
                maxDeliveryAttempts = 10,
                reportTtlMs = 10 * MILLIS_PER_DAY,
                maxAnrsPerScan = 5,
                maxThreadsPerAnr = 40,
                maxFramesPerStack = 250,
                maxCauseChainDepth = 20,
            )
    }
}
