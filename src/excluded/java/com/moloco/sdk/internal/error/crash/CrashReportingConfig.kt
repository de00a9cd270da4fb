/*
 * Builds CrashReportingTunables from the crash-reporting section of the init response. Each field
 * the response carries is clamped to a fixed range, and each field it lacks takes the value from
 * CrashReportingTunables.DEFAULT.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.Init

private const val MILLIS_PER_DAY = 24L * 60 * 60 * 1000

fun Init.SDKInitResponse.CrashReportingConfig.toCrashReportingTunables(): CrashReportingTunables {
    val defaults =
        CrashReportingTunables.DEFAULT
    // The TTL is handled in whole days. The 10-day default becomes 10, and a received 120 is
    // clamped to 90. Multiplying by the Long MILLIS_PER_DAY yields a Long, so 90 days gives
    // 7_776_000_000 without Int overflow.
    return CrashReportingTunables(
        maxStoredReports = coerceOrDefault(hasMaxStoredReports(), maxStoredReports, defaults.maxStoredReports, 1..200),
        maxDeliveryAttempts = coerceOrDefault(hasMaxDeliveryAttempts(), maxDeliveryAttempts, defaults.maxDeliveryAttempts, 1..50),
        reportTtlMs =
            coerceOrDefault(
                hasReportTtlDays(),
                reportTtlDays,
                (defaults.reportTtlMs / MILLIS_PER_DAY).toInt(),
                1..90,
            ) * MILLIS_PER_DAY,
        maxAnrsPerScan = coerceOrDefault(hasMaxAnrsPerScan(), maxAnrsPerScan, defaults.maxAnrsPerScan, 1..16),
        maxThreadsPerAnr =
            coerceOrDefault(
                hasMaxThreadsPerAnr(),
                maxThreadsPerAnr,
                defaults.maxThreadsPerAnr,
                1..250,
            ),
        maxFramesPerStack = coerceOrDefault(hasMaxFramesPerStack(), maxFramesPerStack, defaults.maxFramesPerStack, 1..250),
        maxCauseChainDepth = coerceOrDefault(hasMaxCauseDepth(), maxCauseDepth, defaults.maxCauseChainDepth, 1..20),
    )
}

private fun coerceOrDefault(
    present: Boolean,
    value: Int,
    default: Int,
    range: IntRange,
): Int {
    // An absent field returns the default without clamping it. For maxStoredReports, a present 0
    // becomes 1 and a present 500 becomes 200.
    if (!present) return default
    return value.coerceIn(range)
}
