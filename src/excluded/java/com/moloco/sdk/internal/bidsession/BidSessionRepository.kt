/*
 * Keeps one bid session that is restored from a key-value store, extended or replaced on each
 * revision read, and written back in the background. A start (explicit or the fallback in
 * awaitSessionRevision) bumps a generation counter and marks a restore pending.
 * loadPersistedSession reads the stored JSON, and restoreSession adopts it only if that generation
 * is still current and the session has not expired. Waiters suspend on a CompletableDeferred that
 * the restore paths complete; then refreshSession extends or replaces the session and schedules
 * persistSession. Synchronized methods guard in-memory state, while a Mutex serializes store
 * writes.
 */
package com.moloco.sdk.internal.bidsession

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetricsEvent
import com.moloco.sdk.internal.scheduling.dispatcherProvider
import com.moloco.sdk.internal.services.DataStoreService
import com.moloco.sdk.internal.services.TimeProvider
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The default scope uses a SupervisorJob, so one failed persist coroutine does not cancel the
 * others.
 */
internal class BidSessionRepository(
    private val dataStoreService: DataStoreService,
    private val timeProvider: TimeProvider,
    private val metricsRecorder: MetricsRecorder = MetricsRecorder.withNoMediation(),
    private val scope: CoroutineScope = CoroutineScope(dispatcherProvider().io + SupervisorJob()),
) {

    @Serializable
    private data class SessionData(
        val sessionId: String,
        val createdAtMs: Long,
        val updatedAtMs: Long,
    )

    private var started = false
    private var active = false
    private var timeoutMs: Long = 0L
    private var currentSession: BidSession? = null
    /**
     * Changed only by bumpRevision; awaitSessionRevision returns it once no restore is pending.
     */
    private var revision = 0L
    /**
     * Identifies the latest start, so restore results or failures from an older start can be
     * recognised and dropped.
     */
    private var generation = 0
    private var pending = false
    /**
     * Shared with waiters in awaitSessionRevision; it is completed when the restore ends or a
     * newer start replaces it.
     */
    private var restoreCompletion: CompletableDeferred<Unit>? = null
    private val mutex = Mutex()

    /**
     * The snapshot is taken inside the lock at write time, so a queued write stores the latest
     * session rather than the one current when it was scheduled. With no session, nothing is
     * written.
     */
    private fun persistSession() {
        scope.launch {
            mutex.withLock {
                try {
                    val snapshot = createSessionSnapshot() ?: return@withLock
                    val data = Json.encodeToString(SessionData.serializer(), snapshot)
                    dataStoreService.setString(SESSION_STORE_KEY, data)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being logged as a
                    // persistence error.
                    throw e
                } catch (e: Exception) {
                    MolocoLogger.error(TAG, "Error persisting bid session", e)
                }
            }
        }
    }

    private data class FallbackTouchPreparation(
        val fallbackGeneration: Int?,
        val restoreCompletion: CompletableDeferred<Unit>?,
    )

    /**
     * When nothing has started yet, this begins an active session with the default timeout and
     * returns its generation for the caller to load. Otherwise it hands back the current restore
     * signal to await, which is null when no restore is pending.
     */
    @Synchronized
    private fun prepareFallback(): FallbackTouchPreparation {
        if (!started) {
            return FallbackTouchPreparation(beginSession(isActive = true, sessionTimeoutMs = DEFAULT_BID_SESSION_TIMEOUT_MS), null)
        }
        return FallbackTouchPreparation(null, restoreCompletion)
    }

    @Synchronized
    private fun createSessionSnapshot(): SessionData? {
        val session = currentSession ?: return null
        return SessionData(session.sessionId, session.createdAtMs, session.updatedAtMs)
    }

    /**
     * Example with timeout 1_800_000: updatedAtMs 1_000 and now 1_801_001 give a gap of 1_800_001,
     * which is expired, so a new random session replaces it and both metrics are recorded. A gap
     * of exactly 1_800_000 only moves updatedAtMs to now.
     */
    @Synchronized
    private fun refreshSession() {
        if (!started || !active) return
        val now = timeProvider.currentTimeMillis()
        val session = currentSession
        val stillValid = session != null && !isExpired(session.updatedAtMs, now)
        // While a restore is in flight, wait for it instead of starting a new session.
        if (!stillValid && pending) return

        currentSession = if (stillValid) {
            checkNotNull(session).copy(updatedAtMs = now)
        } else {
            if (session != null) {
                metricsRecorder.recordCountEvent(CountEvent(ClientMetricsEvent.BidSessionExpired.eventName))
            }
            metricsRecorder.recordCountEvent(CountEvent(ClientMetricsEvent.BidSessionStarted.eventName))
            BidSession(
                sessionId = UUID.randomUUID().toString(),
                createdAtMs = now,
                updatedAtMs = now,
            )
        }
        // Runs after every refresh, extensions included, so the stored updatedAtMs tracks use.
        persistSession()
    }

    /**
     * Null tells awaitSessionRevision that a restore is still running and it must wait and retry.
     */
    @Synchronized
    private fun currentRevision(): Long? {
        if (pending) return null
        refreshSession()
        return revision
    }

    /**
     * Not synchronized itself; prepareFallback and startGeneration call it while holding the lock.
     * Completing the previous signal wakes waiters from an older start so they re-check state.
     */
    private fun beginSession(
        isActive: Boolean,
        sessionTimeoutMs: Long,
    ): Int? {
        val previousRestoreCompletion = restoreCompletion
        started = true
        active = isActive
        timeoutMs = sessionTimeoutMs
        val startedGeneration = ++generation
        // An inactive start clears the session and skips the restore, so getActiveSession returns
        // null.
        if (!isActive) {
            currentSession = null
            pending = false
            restoreCompletion = null
            previousRestoreCompletion?.complete(Unit)
            return null
        }
        pending = true
        restoreCompletion = CompletableDeferred<Unit>()
        previousRestoreCompletion?.complete(Unit)
        return startedGeneration
    }

    @Synchronized
    private fun startGeneration(
        isActive: Boolean,
        sessionTimeoutMs: Long,
    ): Int? {
        return beginSession(isActive, sessionTimeoutMs)
    }

    suspend fun startSession(
        isActive: Boolean,
        sessionTimeoutMs: Long,
    ) {
        val startedGeneration = startGeneration(isActive, sessionTimeoutMs)
        if (startedGeneration != null) {
            loadPersistedSession(startedGeneration)
        }
    }

    /**
     * Another start can begin a new restore between the await and currentRevision; the null result
     * then sends the loop round again.
     */
    suspend fun awaitSessionRevision(): Long {
        // Starts a default session if none was started, then waits for any pending restore.
        while (true) {
            val fallback = prepareFallback()
            val fallbackGeneration = fallback.fallbackGeneration
            if (fallbackGeneration != null) {
                loadPersistedSession(fallbackGeneration)
            } else {
                fallback.restoreCompletion?.await()
            }
            currentRevision()?.let { return it }
        }
    }

    private suspend fun loadPersistedSession(generation: Int) {
        val persistedData = try {
            dataStoreService.getString(SESSION_STORE_KEY)
        } catch (e: CancellationException) {
            // The pending flag is cleared before rethrowing, so waiters are not left suspended.
            endGeneration(generation)
            throw e
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "Error reading persisted bid session", e)
            endGeneration(generation)
            // Without a restored session, the next refresh creates a new one.
            return
        }
        restoreSession(persistedData, generation)
    }

    @Synchronized
    private fun endGeneration(generation: Int) {
        // A failure from a superseded start must not clear the pending flag of the newer restore.
        if (generation != this.generation) return
        pending = false
        val completedRestoreCompletion = restoreCompletion
        restoreCompletion = null
        completedRestoreCompletion?.complete(Unit)
    }

    @Synchronized
    private fun restoreSession(
        persistedData: String?,
        generation: Int,
    ) {
        // Results for a superseded generation are ignored.
        if (generation != this.generation || !active) return
        try {
            // A session already in memory takes priority over the stored one.
            if (currentSession == null && persistedData != null) {
                val storedSession = try {
                    Json.decodeFromString(SessionData.serializer(), persistedData)
                } catch (e: Exception) {
                    MolocoLogger.error(TAG, "Error deserializing persisted bid session", e)
                    return
                }
                val parsedSessionId = try {
                    UUID.fromString(storedSession.sessionId)
                } catch (_: IllegalArgumentException) {
                    null
                }
                // The round-trip check rejects ids that parse but are not in canonical form, such
                // as "1-2-3-4-5", which formats as "00000001-0002-0003-0004-000000000005".
                if (parsedSessionId == null ||
                    !parsedSessionId.toString().equals(storedSession.sessionId, ignoreCase = true)
                ) {
                    MolocoLogger.error(TAG, "Discarding persisted bid session with invalid sessionId")
                    return
                }
                val now = timeProvider.currentTimeMillis()
                if (isExpired(storedSession.updatedAtMs, now)) {
                    metricsRecorder.recordCountEvent(CountEvent(ClientMetricsEvent.BidSessionExpired.eventName))
                    return
                }
                currentSession = BidSession(
                    sessionId = storedSession.sessionId,
                    createdAtMs = storedSession.createdAtMs,
                    updatedAtMs = storedSession.updatedAtMs,
                )
                metricsRecorder.recordCountEvent(CountEvent(ClientMetricsEvent.BidSessionResumed.eventName))
            }
        } finally {
            // Runs on every exit from the try, including the early returns above, so a bad stored
            // value still ends the pending state.
            pending = false
            val completedRestoreCompletion = restoreCompletion
            restoreCompletion = null
            completedRestoreCompletion?.complete(Unit)
        }
    }

    private fun isExpired(
        updatedAtMs: Long,
        nowMs: Long,
    ): Boolean =
        nowMs > updatedAtMs &&
            try {
                Math.subtractExact(nowMs, updatedAtMs) > timeoutMs
            } catch (_: ArithmeticException) {
                true
            }

    @Synchronized
    fun bumpRevision() {
        revision += 1
    }

    @Synchronized
    fun getRevision(): Long = revision

    /**
     * Returns the session without refreshing or persisting it, so it may be past its timeout.
     */
    @Synchronized
    fun getActiveSession(): BidSession? {
        if (!started || !active) return null
        return currentSession
    }

    private companion object {
        const val TAG = "BidSessionRepository"
        const val SESSION_STORE_KEY = "bid_session_store"
        /**
         * Thirty minutes in milliseconds.
         */
        const val DEFAULT_BID_SESSION_TIMEOUT_MS = 1_800_000L
    }
}
