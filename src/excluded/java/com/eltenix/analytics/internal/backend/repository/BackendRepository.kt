/*
 * Sends the backend requests (identification, config, remote config, offers, analytics reports and
 * receipt verification) and turns each reply into a typed result or a typed error value. Each
 * public request builds its call through a lambda that takes a host, then passes it to
 * executeWithHostFallback. That method sends the call to the resolver's current host and
 * classifies the reply. It then hands the reply to the request's own mapper, fails at once when
 * the device is known to be offline, or switches host and tries again. unwrapOrLog logs any
 * failure message and substitutes the request's error value, while host state lives in
 * hostResolver and is shared by all requests.
 */
package com.eltenix.analytics.internal.backend.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.ReceiptInternalError
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.ReceiptNotValid
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.ReceiptServerError
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.ReceiptValid
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.IRequestBuilder
import com.eltenix.analytics.internal.network.Response
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * The context field is read only by classifyResponse, which passes it to hasInternet to tell an
 * offline device apart from a failing host.
 */
internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser: IJsonParser,
    private val hostResolver: IHostResolver,
    private val context: Context
) : IBackendRepository {

    /**
     * Maps each reply kind to a BackendUserData variant: parsed data on success, a no-retry
     * marker, a no-connection marker for read errors that were not classified as retryable, an
     * error carrying code and message, or the generic error. The generic error is also returned
     * when the device is offline or every host has failed.
     */
    override fun requestBackendUserData(
        appId: String,
        message: BackendMessage
    ): BackendUserData =
        unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { currentHost ->
                    network.post(currentHost + identificationPoint).apply {
                        // This lambda runs once per host attempt, so after a host switch the query
                        // and body are rebuilt and contentBuilder.getContent is called again.
                        setQueryParam("appId", appId)
                        setContent(
                            contentBuilder.getContent(
                                message.data,
                                message.id
                            )
                        )
                    }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> {
                                jsonParser.parseBackendUserData(
                                    response.result
                                )
                            }

                            is Response.DoNotRetryIdentification -> DoNotRetryBackendUserData
                            is Response.ResponseDataReadError -> BackendUserDataNoConnection
                            is Response.ResponseError -> {
                                BackendUserDataErrorWithResponse(
                                    response.responseCode,
                                    response.responseMessage
                                )
                            }

                            else -> BackendUserDataError
                        }
                    )
                }
            ),
            fallback = { BackendUserDataError }
        )

    /**
     * Any reply other than a successful result yields ConfigErr, and an HTTP error is logged with
     * its code and message first. A 451 reply never reaches this mapper, because classifyResponse
     * turns it into a host switch; if no host is left, the fallback also gives ConfigErr.
     */
    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig =
        unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { currentHost ->
                    network.post(currentHost + configEndPoint).apply {
                        setQueryParam("appId", appId)
                        setContent(contentBuilder.getContent(message.data, message.id))
                    }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> jsonParser.parseConfig(response.result)
                            is Response.ResponseError -> {
                                Logger.error("[Backend Module] " + "${response.responseCode} ${response.responseMessage}")
                                ConfigErr
                            }

                            else -> ConfigErr
                        }
                    )
                }
            ),
            fallback = { ConfigErr }
        )

    /**
     * Same path as requestConfig, with RemoteConfigErr for every non-success reply, for an offline
     * device and for exhausted hosts.
     */
    override fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass =
        unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { currentHost ->
                    network.post(currentHost + abTestConfigPoint).apply {
                        setQueryParam("appId", appId)
                        setContent(contentBuilder.getContent(message.data, message.id))
                    }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> jsonParser.parseRemoteConfig(response.result)
                            is Response.ResponseError -> {
                                Logger.error("[Backend Module] " + "${response.responseCode} ${response.responseMessage}")
                                RemoteConfigErr
                            }

                            else -> RemoteConfigErr
                        }
                    )
                }
            ),
            fallback = { RemoteConfigErr }
        )

    /**
     * Same path as requestConfig; only a successful reply is parsed into an offer, and everything
     * else, including the fallback, becomes OfferErr.
     */
    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer =
        unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { currentHost ->
                    network.post(currentHost + abTestOfferPoint).apply {
                        setQueryParam("appId", appId)
                        setContent(contentBuilder.getContent(message.data, message.id))
                    }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> {
                                jsonParser.parseAbTestOffer(
                                    response.result
                                )
                            }

                            is Response.ResponseError -> {
                                Logger.error("[Backend Module] " + "${response.responseCode} ${response.responseMessage}")
                                OfferErr
                            }

                            else -> OfferErr
                        }
                    )
                }
            ),
            fallback = { OfferErr }
        )

    /**
     * Only a ResponseResult counts as delivered; HTTP errors, read errors, an offline device and
     * exhausted hosts all yield AnalyticsReport.Error.
     */
    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport =
        unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { currentHost ->
                    network.post(currentHost + analyticsEndPoint).apply {
                        setQueryParam("appId", appId)
                        setContent(contentBuilder.getContent(message.data, message.id))
                        // The report UUID is set on every attempt, so a retry on another host
                        // carries the same identifier as the first try.
                        setRequestIdentifier(reportUuid)
                    }
                },
                handleResponse = { response ->
                    Result.success(
                        when (response) {
                            is Response.ResponseResult -> AnalyticsReport.Success
                            is Response.ResponseError -> {
                                Logger.error(
                                    "[Backend Module] " + "Failed to send Report [$reportUuid] with status code: " +
                                            "${response.responseCode} ${response.responseMessage}",
                                    null
                                )
                                AnalyticsReport.Error
                            }

                            is Response.ResponseDataReadError -> {
                                // Reached only for read errors that classifyResponse let through:
                                // the device was not known to be offline, and no network-level
                                // exception was found in the cause chain.
                                Logger.error(
                                    "[Backend Module] " + "Report [$reportUuid] submission failed: " +
                                            "${response.throwable.message}"
                                )
                                AnalyticsReport.Error
                            }

                            else -> AnalyticsReport.Error
                        }
                    )
                }
            ),
            fallback = { AnalyticsReport.Error }
        )

    /**
     * Maps a successful reply to a DTDVerifyResponse built from its status and verification text;
     * every failure path instead returns a response with a null text.
     */
    override fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse =
        unwrapOrLog(
            executeWithHostFallback(
                requestBuilder = { currentHost ->
                    network.post(currentHost + verifyPaymentEndPoint).apply {
                        setQueryParam("appId", appId)
                        setContent(contentBuilder.getContent(message.data, message.id))
                    }
                },
                handleResponse = { response ->
                    Result.success(
                        try {
                            // The surrounding try catches JSON errors, such as a body that is not
                            // an object or has no "status" key, and turns them into
                            // ReceiptInternalError instead of letting them escape the call.
                            when (response) {
                                is Response.ResponseResult -> {
                                    val json = JSONObject(response.result)
                                    val status = json.getLong("status")
                                    // JSONObject.isNull is true both for an explicit JSON null and
                                    // for a missing key, so either case yields an empty string
                                    // rather than an exception.
                                    val verificationResult =
                                        if (json.isNull("verificationResult")) {
                                            ""
                                        } else {
                                            json.getString("verificationResult")
                                        }

                                    val result = DTDVerifyResponse(
                                        getReceiptStatus(status),
                                        verificationResult
                                    )

                                    Logger.info("[Backend Module] " + "Receipt verification result: \n\t$result")
                                    result
                                }

                                is Response.ResponseError -> {
                                    Logger.error("[Backend Module] " + "Failed to send receipt, status code: " + response.responseCode)
                                    // HTTP errors map to ReceiptServerError with no text. This is
                                    // kept apart from ReceiptInternalError, which covers other
                                    // reply kinds, parse failures, an offline device and exhausted
                                    // hosts.
                                    DTDVerifyResponse(ReceiptServerError, null)
                                }

                                else -> {
                                    Logger.error("[Backend Module] " + "Failed to send receipt")
                                    DTDVerifyResponse(ReceiptInternalError, null)
                                }
                            }
                        } catch (ex: Exception) {
                            Logger.error(
                                "[Backend Module] " + "Can't build request for verification of receipt. Error:",
                                ex
                            )
                            DTDVerifyResponse(ReceiptInternalError, null)
                        }
                    )
                }
            ),
            fallback = {
                DTDVerifyResponse(ReceiptInternalError, null)
            }
        )

    /**
     * Converts the numeric status of the verification reply: 0 is valid and 1 is not valid. 2, or
     * any other number such as 7, is treated as a server error.
     */
    private fun getReceiptStatus(status: Long): DTDReceiptStatus {
        return when (status) {
            0L -> ReceiptValid
            1L -> ReceiptNotValid
            2L -> ReceiptServerError
            else -> ReceiptServerError
        }
    }

    // Returns null when the connectivity state cannot be determined.
    @Suppress("SameParameterValue")
    fun hasInternet(context: Context): Boolean? {
        // Gives true only when the active network has both the internet and the validated
        // capability. It gives false when there is no active network or no capabilities for it,
        // and null when the permission is missing or the check throws. classifyResponse treats
        // only false as offline, so null never blocks a host retry.
        return try {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_NETWORK_STATE
            )
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                val service = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                val connectivityManager = service as ConnectivityManager
                val network = connectivityManager.activeNetwork ?: return false
                val cap = connectivityManager.getNetworkCapabilities(network) ?: return false
                return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }

            null
        } catch (e: Exception) {
            Logger.error("[Backend Module] " + "Can't check internet connection", e)
            null
        }
    }

    /**
     * Makes one attempt against the resolver's current host; further attempts come from recursion
     * through retryOnNextHost. The request is built fresh from the host string each time, so the
     * URL follows any host switch.
     */
    private fun <T> executeWithHostFallback(
        requestBuilder: (host: String) -> IRequestBuilder,
        handleResponse: (Response) -> Result<T>
    ): Result<T> {
        val currentHost = hostResolver.currentHost()
        val response = requestBuilder(currentHost).build().send()

        return when (val action = classifyResponse(response)) {
            is ResponseAction.Proceed -> {
                // Any reply that does not call for a host switch clears the resolver's exhaustion
                // state before mapping, including an HTTP error other than 451.
                hostResolver.clearExhaustion()
                handleResponse(response)
            }

            is ResponseAction.NoInternet -> Result.failure(
                Throwable("[Backend Module] " + "No internet connection")
            )

            is ResponseAction.Retry ->
                retryOnNextHost(currentHost, requestBuilder, handleResponse, action.ex)
        }
    }

    // Decides whether a failed response should be retried on another host.
    private fun classifyResponse(response: Response): ResponseAction {
        // A read error first checks connectivity, and a device known to be offline fails the call
        // without switching hosts. If connectivity is unknown or present, the cause chain decides
        // whether to retry. A read error with no network-level cause falls through to Proceed.
        if (response is Response.ResponseDataReadError) {
            if (hasInternet(context) == false) return ResponseAction.NoInternet
            if (isConnectionError(response.throwable)) return ResponseAction.Retry(response.throwable)
        }

        // 451 is the only HTTP status that triggers a host switch; every other error code goes to
        // the request's own mapper.
        if (response is Response.ResponseError && response.responseCode == 451) {
            return ResponseAction.Retry(Throwable("Host is unavailable (451 Unavailable For Legal Reasons)"))
        }

        return ResponseAction.Proceed
    }

    // Walks the cause chain (bounded in depth and guarded against cycles) looking for network-level failures.
    private fun isConnectionError(error: Throwable?): Boolean {
        var cause: Throwable? = error
        // The depth limit of 20 stops a very long cause chain. The seen set stops a chain that
        // loops back on itself, because add returns false for a throwable already visited.
        var depth = 20

        val seen = LinkedHashSet<Throwable>()

        // For example, an IOException wrapping an SSLException fails the checks on the first pass,
        // moves to its cause and returns true on the second pass.
        while (cause != null && depth > 0 && seen.add(cause)) {
            when (cause) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketTimeoutException,
                is InterruptedIOException,
                is SocketException,
                is SSLException,
                is ProtocolException -> return true
            }

            cause = cause.cause
            depth--
        }

        return false
    }

    /**
     * Asks the resolver to move past the failed host. Switched and AlreadySwitched both start a
     * new attempt that reads the current host again; only Switched logs the change. Exhausted ends
     * the chain, so the number of attempts is bounded by how many switches the resolver grants.
     */
    private fun <T> retryOnNextHost(
        failedHost: String,
        requestBuilder: (host: String) -> IRequestBuilder,
        handleResponse: (Response) -> Result<T>,
        responseError: Throwable
    ): Result<T> {
        return when (val result = hostResolver.switchToNextHost(failedHost)) {
            is HostSwitchResult.Switched -> {
                Logger.info("[Backend Module] " + "Switched from ${result.from} to ${result.to}")
                executeWithHostFallback(requestBuilder, handleResponse)
            }

            is HostSwitchResult.AlreadySwitched ->
                executeWithHostFallback(requestBuilder, handleResponse)

            is HostSwitchResult.Exhausted -> {
                // The error is logged only when markExhaustionIfNeeded returns true. Its text
                // depends on whether the resolver has fallback hosts at all.
                if (hostResolver.markExhaustionIfNeeded()) {
                    Logger.error(
                        if (hostResolver.hasFallbacks) {
                            "[Backend Module] No more fallback hosts available"
                        } else {
                            "[Backend Module] Primary host unavailable"
                        }
                    )
                }

                // The failure carries the throwable that triggered the retry, for example the
                // connection exception or the 451 message, and unwrapOrLog then logs that message
                // as a warning.
                Result.failure(responseError)
            }
        }
    }

    /**
     * Logs a failure's message as a warning, or nothing if the message is null, then returns the
     * success value or the request's fallback. Here a failure comes only from an offline device or
     * exhausted hosts, because every handleResponse in this class returns Result.success.
     */
    private fun <T> unwrapOrLog(result: Result<T>, fallback: () -> T): T {
        result.exceptionOrNull()?.message?.let {
            Logger.warning("[Backend Module] " + it)
        }

        return result.getOrElse { fallback() }
    }

    /**
     * Result of classifyResponse: Proceed hands the reply to the request's mapper, and NoInternet
     * fails without switching hosts. Retry carries the throwable that becomes the failure if no
     * host is left.
     */
    sealed class ResponseAction {
        object Proceed : ResponseAction()
        object NoInternet : ResponseAction()
        data class Retry(val ex: Throwable) : ResponseAction()
    }

    /**
     * These paths are appended to the host string with no separator added, so each path supplies
     * its own leading slash.
     */
    private val abTestConfigPoint: String
        get() = "/v2/remoteconfig/get"
    private val abTestOfferPoint: String
        get() = "/v2/remoteconfig/offer"
    private val analyticsEndPoint: String
        get() = "/v2/analytics/report"
    private val configEndPoint: String
        get() = "/v2/analytics/config"
    private val identificationPoint: String
        get() = "/v2/analytics/identification"
    private val verifyPaymentEndPoint: String
        get() = "/v2/verify/payment"
}
