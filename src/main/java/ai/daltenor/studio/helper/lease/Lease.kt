package ai.daltenor.studio.helper.lease

import android.os.SystemClock

/**
 * Single-broker lease.
 * A live lease whose holder matches the requester's broker id is a same-broker
 * re-acquire and takes it over; a live lease held by a *different* broker is Busy.
 * An expired (TTL lapsed) lease is free regardless of holder.
 *
 * TTL defaults to 20s; a requested TTL is clamped to the range 1s..120s.
 *
 * Acquire results
 *  - Granted
 *  - Busy(holder)
 *
 */
class Lease {

    data class Holder(
        val brokerId: String,
        val brokerVersion: String,
        val pid: Long,
        val startedAt: Long,
    )

    sealed interface Acquire
    data object Granted : Acquire
    data class Busy(val holder: Holder) : Acquire

    private var holder: Holder? = null
    private var lastSeen: Long = 0L
    private var ttlMs: Long = DEFAULT_TTL_MS

    companion object {
        const val DEFAULT_TTL_MS = 20_000L
        const val MAX_TTL_MS = 120_000L
        const val MIN_TTL_MS = 1000L
    }


    /** The current live holder, or null if free or expired. */
    fun live(now: Long): Holder? {
        val h = holder ?: return null
        // The lease lapses once exactly ttlMs has passed since the last acquire, e.g. 20000 ms
        // after renewal with the default TTL.
        if (now - lastSeen >= ttlMs) {
            holder = null // lapsed — free to claim
            return null
        }
        return h
    }

    /**
     * Acquire/renew for [brokerId] with the given [requestedTtlMs]. Granted if
     * the lease is free/expired, or already held by the same [brokerId] (renew).
     * A *different* [brokerId] is [Busy].
     */
    @Synchronized
    fun acquire(
        brokerId: String,
        brokerVersion: String,
        pid: Long,
        requestedTtlMs: Long?,
    ): Acquire {
        // The monotonic clock keeps expiry unaffected by wall-clock changes; wall time is used
        // only for startedAt.
        val now = SystemClock.elapsedRealtime()
        val live = live(now)
        // A different broker is refused only while the lease is live; a lapsed lease goes to any
        // caller.
        if (live != null && live.brokerId != brokerId) return Busy(live)

        holder = Holder(
            brokerId = brokerId,
            brokerVersion = brokerVersion,
            pid = pid,
            startedAt = live?.startedAt ?: System.currentTimeMillis(),
        )
        // Requests are clamped, e.g. 500 becomes 1000 and 300000 becomes 120000. A null request
        // keeps the current TTL on renew and resets to the default on a fresh grant.
        ttlMs = requestedTtlMs
            ?.coerceIn(MIN_TTL_MS, MAX_TTL_MS)
            ?: if (live == null) DEFAULT_TTL_MS else ttlMs
        lastSeen = now
        return Granted
    }
}
