package net.gartetix.vpn

import android.app.Application
import com.wireguard.android.backend.Statistics
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WireGuardManager(private val app: Application) {

    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    @Volatile private var adoptedTunnel = false
    @Volatile internal var attemptActive = false
    @Volatile internal var attemptId = 0
    @Volatile internal var confirmedCode: String? = null

    /** Most recent tunnel-level status. */
    @Volatile private var connSnapshot: ConnEvent? = null
    private var desiredGen = 0
    @Volatile private var lastRecoveryMs = 0L
    var onConnState: ((ConnEvent) -> Unit)? = null
    @Volatile internal var pendingGen: Int? = null
    @Volatile private var recovering = false
    internal val tunnel = GarteTix()

    /** Dialled peers: public key (base64) to endpoint. */
    @Volatile private var livePeers: Map<String, String> = emptyMap()
    private val stall = StallDetector()

    /** Per-peer recovery backoff; `first` is the earliest time a peer may be recovered again. */
    private val recoveryBackoff = HashMap<String, Pair<Long, Long>>()
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val statsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fire a tunnel-level status to any mounted listener and latch it into
     *  `connSnapshot`. The snapshot is updated whether or not a listener exists. */
    private fun emitConn(state: ConnState, name: String?, code: String?, via: String = "") {
        // A DOWN tunnel no longer routes anything, so its switches go off.
        if (state == ConnState.DOWN) switchesOff()
        // Only CONNECTING keeps pendingGen; any settled state clears it.
        if (state != ConnState.CONNECTING) pendingGen = null
        val ev = ConnEvent(state, name, code, via)
        connSnapshot = ev
        // The listener is read on Main when this runs, and the snapshot is already latched.
        statsScope.launch(Dispatchers.Main) { onConnState?.invoke(ev) }
        updateWidget()
    }


    /** Resolve every dialled hostname peer to its current address set.
     *  Blocking DNS. */
    private fun resolveNames(dialled: Map<String, String>): Map<String, Set<String>> =
        dialled.filterValues { StallDetector.isHostname(it) }.mapNotNull { (key, ep) ->
            resolve(StallDetector.hostOf(ep))?.let { key to it }
        }.toMap()

    /** Every address behind one dialled hostname, or null on resolver failure
     *  or when no address comes back. */
    private fun resolve(host: String): Set<String>? = try {
        // An empty result counts as failure, so resolveNames drops that peer.
        InetAddress.getAllByName(host).mapNotNull { it.hostAddress }.toSet().ifEmpty { null }
    } catch (_: Exception) { null }

    /**
     * Watchdog: samples WireGuard statistics for the dialled peers and, when
     * some of them are stalled and out of backoff, starts recovery at most
     * once every 90 s.
     */
    private fun checkStall(now: Long) {
        val dialled = livePeers
        if (dialled.isEmpty() || attemptActive || recovering) return
        // Only watch a tunnel that is confirmed or adopted.
        if (confirmedCode == null && !adoptedTunnel) return
        // If statistics are unavailable, this tick is skipped.
        val stats: Statistics = try { backend.getStatistics(tunnel) } catch (_: Exception) { return }
        // Stall state is updated only under this lock. Because of the && order, only dialled peers
        // that appear in the statistics are sampled.
        val stalledNow = synchronized(stall) {
            stats.peers().filter { key ->
                val hex = key.toBase64(); val p = stats.peer(key)
                hex in dialled && p != null && stall.sample(
                    hex, p.rxBytes, p.txBytes, p.latestHandshakeEpochMillis, now
                )
            }.map { it.toBase64() }
        }
        // Drop backoff entries of peers that are no longer stalled and keep
        // only the stalled peers whose backoff has expired.
        val stalled = synchronized(recoveryBackoff) {
            recoveryBackoff.keys.retainAll(stalledNow.toSet())
            // A peer with no backoff entry is eligible at once.
            stalledNow.filter { now >= (recoveryBackoff[it]?.first ?: 0L) }
        }
        // The 90 s gate is shared by all peers. lastRecoveryMs is stamped before recovery runs, so
        // a failed attempt still waits the full interval.
        if (stalled.isNotEmpty() && now - lastRecoveryMs >= 90_000L) {
            lastRecoveryMs = now
            // Set before launching so that later ticks return early until the coroutine's finally
            // clears it, even if recovery throws.
            recovering = true
            // These are captured at decision time, not when the coroutine starts.
            val gen = desiredGen
            val attempt = attemptId
            val shape = currentShape()
            val exit = installedExit()
            // A stalled installed exit has its own recovery; any other stall
            // goes through recoverMoved.
            if (exit != null && stalled.contains(exit.key)) {
                statsScope.launch {
                    try {
                        recoverDeadExit(gen, attempt, shape, exit)
                    } catch (_: Exception) {
                    } finally {
                        recovering = false
                    }
                }
                // Only one recovery runs per tick. Any other stalled peers wait for a later tick.
                return
            }
            statsScope.launch {
                try {
                    recoverMoved(gen, attempt, shape, stalled, dialled)
                } catch (_: Exception) {
                } finally {
                    recovering = false
                }
            }
        }
    }

}
