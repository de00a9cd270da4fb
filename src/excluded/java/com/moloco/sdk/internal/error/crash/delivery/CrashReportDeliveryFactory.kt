/*
 * Builds the crash reporting pipeline from an Android Context: a sender that uploads reports, a
 * WorkManager-based scheduler, and the repository that each of them uses. Dependencies come from
 * the ServiceLocator. Each build creates its own repository over the DAO from
 * CrashReportDb.getInstance. The two @Volatile function fields default to the builders below and
 * can be reassigned to change what is built. Because they are volatile, a new assignment is
 * visible to other threads.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.android_context.AndroidContextHolder
import com.moloco.sdk.internal.error.crash.CrashMetrics
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.CrashReportRepositoryImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.local.CrashReportLocalDataSourceImpl
import com.moloco.sdk.internal.error.crash.data.network.CrashReportApi
import com.moloco.sdk.internal.error.crash.data.network.ReportingConfig
import com.moloco.sdk.internal.services.AppInfoProvider
import com.moloco.sdk.internal.services.ContextProvider
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.AndroidPersistentWorker
import io.ktor.client.HttpClient

internal object CrashReportDeliveryFactory {
    @Volatile
    internal var deliveryFactory: (Context) -> CrashReportSender =
        ::createDelivery

    /**
     * The default builds a WorkManagerCrashReportDelivery over a fresh repository.
     */
    @Volatile
    internal var repositoryFactory: (Context) -> CrashDeliveryUseCase =
        ::createWorkerDelivery

    internal fun createDelivery(context: Context): CrashReportSenderImpl {
        val repository = createRepository(context)
        return CrashReportSenderImpl(
            repository = repository,
            api = CrashReportApi(
                client = createHttpClient(context),
                reportingUrlOverride = ReportingConfig.create("")?.url(),
            ),
            appVersionProvider = {
                resolveAppVersion(context)
            },
            deviceInfoSource = DeviceInfoSource(ContextProvider(context)),
            tunables = ServiceLocator.ConfigModule.crashReportingTunablesProvider(),
            metricsSource = MetricsSource(
                CrashMetrics(MetricsRecorder.withNoMediation()),
            ),
        )
    }

    /**
     * Tries the shared client first. If that throws, it initializes AndroidContextHolder with the
     * application context and tries once more; a second failure is rethrown to the caller.
     */
    fun createHttpClient(context: Context): HttpClient {
        return runCatching { ServiceLocator.HttpClientModule.httpClient() }
            .recoverCatching {
                AndroidContextHolder.initialize(context.applicationContext)
                ServiceLocator.HttpClientModule.httpClient()
            }
            .getOrThrow()
    }

    /**
     * The tunables are passed as the provider lambda, so the repository rereads them on each call.
     */
    fun createRepository(context: Context): CrashReportRepository =
        CrashReportRepositoryImpl(
            localDataSource = CrashReportLocalDataSourceImpl(
                dao = CrashReportDb.getInstance(context).crashReportDao(),
            ),
            tunables = ServiceLocator.ConfigModule.crashReportingTunablesProvider(),
        )

    private fun createWorkerDelivery(context: Context): WorkManagerCrashReportDelivery {
        return WorkManagerCrashReportDelivery(
            persistentWorker = AndroidPersistentWorker(context),
            repository = createRepository(context),
        )
    }

    private fun resolveAppVersion(context: Context): String? {
        return AppInfoProvider(context).invoke().appVersion
    }
}
