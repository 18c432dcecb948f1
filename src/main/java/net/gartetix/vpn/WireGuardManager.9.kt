package net.gartetix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.wireguard.android.backend.Tunnel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager(private val context: Context) {

    /** Connection state reported through emitConn. */
    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    companion object {
        const val TUNNEL_NAME = "st0"
    }

    private val tunnel = GarteTix()
    private val opMutex = Mutex()
    private val statsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var attemptTimeoutMs: Long = Routing.ATTEMPT_TIMEOUT_MS
    @Volatile private var attemptId: Int = 0
    @Volatile private var attemptActive: Boolean = false
    @Volatile var attemptCode: String? = null
        private set
    @Volatile private var confirmedCode: String? = null
    private var confirmNames: Map<String, String> = emptyMap()
    private var confirmKeys: Set<String> = emptySet()
    private var connectStartMs: Long = 0L
    /** When set, the handshake log also names the peer that answered the attempt. */
    private var reachOnly: Boolean = false
    private class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)
    @Volatile private var failover: Failover? = null
    private var watchdogJob: Job? = null
    private val recoveryBackoff = HashMap<String, Pair<Long, Long>>()
    private var activeServer: ServerConfig? = null
    private var activeFirstHop: ServerConfig? = null
    private var desiredGen: Int = 0
    @Volatile private var pendingGen: Int? = null
    private var subnetsDirty: Boolean = false
    private var installedSubnets: Set<String> = emptySet()

    /** Best non-VPN network with internet access, preferring a validated one. */
    private fun ownNetwork(): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val candidates = cm.allNetworks
            .mapNotNull { n -> cm.getNetworkCapabilities(n)?.let { n to it } }
            .filter { (_, nc) ->
                nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        // Falls back to any internet-capable network when none is validated; returns null when
        // there is none.
        return (candidates.firstOrNull { (_, nc) ->
            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: candidates.firstOrNull())?.first
    }

    /** Doubles each stalled key's recovery wait (starting from 45 s), capped at 30 min. */
    private fun backOff(stalled: List<String>) {
        val t = System.currentTimeMillis()
        synchronized(recoveryBackoff) {
            for (k in stalled) {
                // Each stall doubles the stored wait, so a key with no entry gets 90 s (45 s × 2),
                // then 180 s, 360 s, and so on until the 1,800,000 ms (30 min) cap.
                val wait = ((recoveryBackoff[k]?.second ?: 45_000L) * 2).coerceAtMost(1_800_000L)
                // The pair holds the time the key may be retried and the wait that produced it;
                // the second value seeds the next doubling.
                recoveryBackoff[k] = (t + wait) to wait
            }
        }
    }

    /** True when a confirming peer has a fresh handshake. */
    private fun hasRecentHandshake(): Boolean = confirmedBy() != null

    /** Name of the first confirming peer with a fresh handshake, "?" if it has no
     *  known name, or null if none (or the statistics could not be read). */
    private fun confirmedBy(): String? = try {
        val stats = getBackend().getStatistics(tunnel)
        stats.peers().firstOrNull { k ->
            val hs = stats.peer(k)?.latestHandshakeEpochMillis() ?: 0L
            // Only peers in confirmKeys count, and their handshake must be fresh relative to when
            // this connect started.
            k.toBase64() in confirmKeys && Routing.handshakeIsFresh(hs, connectStartMs)
        }?.let { confirmNames[it.toBase64()] ?: "?" }
    } catch (_: Exception) { null }

    /** Per-subnet reachability: a subnet counts as reachable when its server's
     *  peer handshook within the last 3 minutes. Null if the statistics could not be read. */
    private fun readSubnetReachability(): Map<String, Boolean>? = try {
        val enabled = enabledSubnets().first
        // With no enabled subnets the statistics are never read.
        if (enabled.isEmpty()) emptyMap() else {
            val stats = getBackend().getStatistics(tunnel)
            val now = System.currentTimeMillis()
            enabled.associate { n ->
                val hs = stats.peers().firstOrNull { it.toBase64() == n.serverPublicKey }
                    ?.let { stats.peer(it)?.latestHandshakeEpochMillis() } ?: 0L
                // A timestamp of 0 means the peer has never handshaken; otherwise the handshake
                // must be under 180,000 ms (3 min) old.
                n.code to (hs > 0L && now - hs < 180_000L)
            }
        }
    } catch (_: Exception) { null }

    private fun startWatchdog(attemptedName: String, attempt: Int, seq: Failover) {
        // Only one watchdog polls at a time; a new attempt replaces the previous one.
        watchdogJob?.cancel()
        watchdogJob = statsScope.launch {
            // Poll every 1.5 s until a fresh handshake confirms the attempt or the deadline passes.
            val deadline = System.currentTimeMillis() + attemptTimeoutMs
            while (isActive && System.currentTimeMillis() < deadline) {
                delay(1500)
                val done = opMutex.withLock {
                    // A newer attempt has started, so this watchdog stops without touching the
                    // state that attempt now owns.
                    if (attempt != attemptId) return@withLock true
                    val running = try {
                        // Both must hold: the tunnel is listed as running and the backend reports
                        // it UP. A failed query counts as not running.
                        getBackend().getRunningTunnelNames().contains(TUNNEL_NAME) &&
                            getBackend().getState(tunnel) == Tunnel.State.UP
                    } catch (_: Exception) { false }
                    val code = if (running) confirmedBy() else null
                    if (code != null) {
                        log("> handshake confirmed: $attemptedName" + if (reachOnly) " (answered by $code)" else "")
                        // The attempt succeeded, so the failover sequence is finished.
                        failover = null; confirmedCode = attemptCode ?: "reach-only"
                        attemptActive = false
                        emitConn(ConnState.UP, attemptedName, attemptCode, activeServer?.let { Routing.viaLabel(it, activeFirstHop) })
                        if (subnetsDirty) {
                            subnetsDirty = false
                            // Snapshot the fields while the lock is held; the deferred reconcile
                            // runs later, when these fields may already have changed.
                            val exit = activeServer; val hop = activeFirstHop; val g = desiredGen
                            val want = Routing.usableSubnets(Routing.parseServers(PrefsUtil.getServerJson(context)), PrefsUtil.getEnabledSubnets(context)).first.map { it.code }.toSet()
                            if (want != installedSubnets) {
                                pendingGen = g
                                reconcileLater(g) { subnetReconcile(exit, want, this@WireGuardManager, hop) }
                            }
                        }
                        true
                    } else false
                }
                if (done) return@launch
            }
            opMutex.withLock {
                // Checked again under the lock because a new attempt may have started between the
                // last poll and the deadline.
                if (attempt != attemptId) return@withLock
                // No handshake before the deadline: tear the attempt down and move on,
                // or report the tunnel as stuck if the teardown did not succeed.
                if (tearDownAttempt()) {
                    advanceOrFail(seq, attempt, attemptedName, "link timed out (no handshake)")
                } else {
                    stuckUp(attemptedName)
                }
            }
        }
    }
}
