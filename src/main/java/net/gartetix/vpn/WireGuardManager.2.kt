package net.gartetix.vpn

import android.content.Context
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager(private val context: Context) {

    val opMutex = Mutex()
    // Guards identity swaps end-to-end so two concurrent swaps can't disconnect → change config →
    // reconnect against each other. Distinct from opMutex, which is only held for the disconnect
    // step inside a swap.
    private val identityMutex = Mutex()
    // Generation counter for disconnect intent. disconnectIfCurrent(gen) checks staleness inside
    // the lock, so a disconnect superseded by a newer action is a no-op.
    private var desiredGen = 0

    // Set by identityTransition() once its disconnect has gone through (or is forced), cleared in
    // its finally.
    @Volatile var identityChanging = false

    // Pre-resolved failover hop + remaining queue for the active server. Null when no resolution
    // has run.
    @Volatile private var failover: Failover? = null
    internal class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    // Intent-gated disconnect: waits for opMutex, then no-ops if superseded. Returns
    // disconnectLocked()'s result, or true when skipped.
    internal suspend fun disconnectIfCurrent(gen: Int): Boolean = opMutex.withLock {
        if (gen != desiredGen) {
            log("> queued disconnect skipped - superseded by a newer action")
            // A superseded disconnect reports success, so callers don't treat it as a failure.
            return@withLock true
        }
        disconnectLocked()
    }

    // Disconnects under opMutex (bumping the generation so queued disconnects are superseded),
    // then runs block with identityChanging set. Returns null without running block when the
    // disconnect failed and force is off.
    suspend fun <T> identityTransition(force: Boolean = false, block: suspend () -> T): T? = identityMutex.withLock {
        // opMutex is released before block runs; kotlinx Mutex is not reentrant, so block may take
        // opMutex itself. Lock order is identityMutex, then opMutex.
        val disconnected = opMutex.withLock {
            // A disconnectIfCurrent that captured the old value, e.g. 3 while this sets 4, skips
            // once it gets the lock.
            desiredGen++
            val ok = disconnectLocked()
            // Set while opMutex is still held, so whoever takes opMutex next already sees the
            // flag.
            if (ok || force) identityChanging = true
            ok
        }
        if (!disconnected && !force) return null
        try {
            block()
        } finally {
            // Cleared on normal return, exception or cancellation alike.
            withContext(NonCancellable) { identityChanging = false }
        }
    }

    /**
     * False only when the disconnect failed; swap never runs then.
     */
    suspend fun changeIdentity(swap: suspend () -> Unit): Boolean =
        identityTransition {
            swap()
            true
        } ?: false

    // Reach-only = direct mode: connects with no server config and an empty failover.
    suspend fun connectReachOnly() {
        failover = null            // no failover in direct mode
        connectOne(null, Failover(null, ArrayDeque()), gateInGenerator = true)
    }

    private fun enabledSubnets() = Routing.usableSubnets(Routing.parseServers(PrefsUtil.getServerJson(context)), PrefsUtil.getEnabledSubnets(context))
}
