package net.gartetix.vpn

import android.content.Context
import com.wireguard.android.backend.Tunnel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager(internal val context: Context) {

    internal val tunnel = GarteTix()
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val statsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── connection state ─────────────────────────────────────────
    /** The server currently carrying traffic (UP); null when down. */
    internal var activeServer: ServerConfig? = null
    /** Reachability per installed subnet code. */
    @Volatile private var subnetReachable: Map<String, Boolean> = emptyMap()
    /** The first-hop server of the active chain. */
    internal var activeFirstHop: ServerConfig? = null
    /** The code the tunnel is confirmed to carry; null while none is. */
    @Volatile internal var confirmedCode: String? = null

    /** Intent generation, bumped by each subnet switch. */
    private var desiredGen: Int = 0
    @Volatile internal var pendingGen: Int? = null
    /** Serializes operations on the tunnel. */
    internal val opMutex = Mutex()
    /** Backup sequence of the attempt in flight. */
    @Volatile internal var failover: Failover? = null
    /** True while an attempt is bringing a target up. */
    @Volatile internal var attemptActive: Boolean = false
    /** True while the account is changing; subnet switches are refused meanwhile. */
    @Volatile internal var identityChanging: Boolean = false
    /** Server code of the attempt currently in flight (FAILED attribution). */
    @Volatile private var attemptCode: String? = null

    /** True while the reach-only tunnel is up. */
    private var reachOnly = false

    /** A subnet change arrived during an attempt and is still owed once it ends. */
    private var subnetsDirty = false

    /** Id of the current connect attempt. */
    @Volatile internal var attemptId = 0

    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    internal class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    internal enum class Iface { UP, DOWN, UNKNOWN }

    /** Toggle one subnet node. New config + re-apply while up. */
    suspend fun setSubnetEnabled(code: String, on: Boolean): Boolean = opMutex.withLock {
        startupCheckLocked()
        // Serialized against reset/logout: while the account is changing
        // this returns failure.
        if (identityChanging) {
            log("!! switch refused: the account is changing")
            return false
        }
        val node = Routing.parseServers(PrefsUtil.getServerJson(context)).find { it.code == code }
        // Only enabling needs a usable node; disabling works even if the node is gone from the
        // server list.
        if (on && !(node != null && Routing.subnetUsable(node)))
            throw IllegalArgumentException("${node?.name ?: code} has no tunnel address yet - re-run its installer")
        val cur = PrefsUtil.getEnabledSubnets(context)
        val next = if (on) cur + code else cur - code
        // A no-op when enabling, or when disabling a node that is not installed; disabling a node
        // still installed in the running tunnel goes on so it gets removed.
        if (next == cur && (on || code !in getInstalledSubnetCodes())) return true
        PrefsUtil.setEnabledSubnets(context, next)
        log(if (on) "> subnet node on: ${node?.name ?: code}" else "> subnet node off: ${node?.name ?: code}")
        // Each switch gets a new generation, and later work is tied to the one captured here.
        desiredGen++
        val intentGen = desiredGen
        // An attempt is in flight, so only record the change; pendingGen carries the newest intent
        // and subnetsDirty marks that it is still owed once the attempt ends.
        if (attemptActive) { subnetsDirty = true; pendingGen = intentGen; return true }
        val running = backendUp()
        // Reach-only counts if either the in-memory flag or the saved preference says so.
        val isReach = running && (reachOnly || PrefsUtil.getActiveReachOnly(context))
        val exit = if (running && !isReach)
            // The selected server is stored as active so later calls reuse it.
            activeServer ?: loadSelectedServer().also { activeServer = it }
        else null
        when {
            // Turning off the last node of a reach-only tunnel disconnects it.
            !running -> { if (on) { pendingGen = intentGen; reconcileLater(intentGen) { gen -> reconcileSubnetOn(gen) } }; true }
            isReach && next.isEmpty() -> {
                val r = disconnectLocked()
                if (!r) log("!! could not end the reach-only tunnel - ${node?.name ?: code} is still in it")
                r
            }
            isReach -> { pendingGen = intentGen; reconcileLater(intentGen) { gen -> reconcileReach(gen) }; true }
            exit == null -> {
                log("!! a tunnel is up that this app did not start - switch change not applied")
                false
            }
            else -> { val hop = firstHop(); pendingGen = intentGen; reconcileLater(intentGen) { gen -> reconcileExit(gen, exit, hop) }; true }
        }
    } // end setSubnetEnabled

    // ── failover ─────────────────────────────────────────────────

    /** Hand the same failover sequence to the next backup, or go FAILED
     * after the last one. */
    internal fun advanceOrFail(seq: Failover?, attempt: Int, failedName: String, why: String) {
        // This takes from the shared queue, so each backup is tried at most once per sequence; a
        // null sequence goes straight to FAILED.
        val next = seq?.queue?.removeFirstOrNull()
        if (next == null) {
            log("!! $why: $failedName")
            attemptActive = false
            switchesOff()
            emitConn(ConnState.FAILED, failedName, attemptCode)
            return
        }
        log("!! $why: $failedName - trying backup ${next.name}")
        // Errors from the backup attempt are dropped here, and the SupervisorJob keeps one failed
        // launch from cancelling the others.
        statsScope.launch { try { connectOne(next, seq, attempt) } catch (e: Exception) {} }
    }

    // ── state reads ──────────────────────────────────────────────

    internal fun ifaceState(): Iface = try {
        // UP needs both the name in the running set and an UP state; any backend error yields
        // UNKNOWN, which backendUp treats as not up.
        if ("st0" in getBackend().runningTunnelNames && getBackend().getState(tunnel) == Tunnel.State.UP)
            Iface.UP else Iface.DOWN
    } catch (e: Exception) { Iface.UNKNOWN }
    internal fun backendUp(): Boolean = ifaceState() == Iface.UP

    /** Brings the tunnel down and clears the active state; false if it may still be up. */
    internal suspend fun tearDownAttempt(): Boolean {
        val down = withContext(Dispatchers.IO) {
            try {
                getBackend().setState(tunnel, Tunnel.State.DOWN, null) == Tunnel.State.DOWN
            } catch (e: Exception) { log("!! tear-down error: ${e.message}"); false }
        }
        // A failed setState still counts as down if the interface reads DOWN; UNKNOWN keeps all
        // state and returns false.
        if (!down && ifaceState() != Iface.DOWN) {
            log("!! could not confirm the tunnel is down - still on ${activeServer?.name ?: "?"}")
            return false
        }
        activeServer = null
        activeFirstHop = null
        // The tunnel is gone, so no code is confirmed any more.
        confirmedCode = null
        setReachOnly(false)
        setInstalledSubnets(emptySet())
        subnetReachable = emptyMap()
        setInstalledExit(null)
        untrackPeers()
        PrefsUtil.setActiveFirstHop(context, null)
        return true
    }

    /** Ends an attempt that stayed up and reports the most specific confirmed
     * state: exit -> reach-only -> FAILED. */
    internal fun stuckUp(attemptedName: String) {
        attemptActive = false
        val current = activeServer
        // UP is reported only when the confirmed code matches the active server.
        if (current != null && confirmedCode == current.code) {
            emitConn(ConnState.UP, current.name, current.code, Routing.viaLabel(current, activeFirstHop))
            return
        }
        if (reachOnly && confirmedCode == "reach-only") {
            emitConn(ConnState.UP, context.getString(net.gartetix.vpn.R.string.reach_only), null)
            return
        }
        emitConn(ConnState.FAILED, attemptedName, attemptCode)
    }

    /** Busy means an attempt is in flight; serial is the current attemptId. */
    val isAttempting: Boolean get() = attemptActive
    val linkSerial: Int get() = attemptId

}
