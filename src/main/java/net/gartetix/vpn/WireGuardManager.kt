package net.gartetix.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.gartetix.vpn.model.ServerConfig

/**
 * Manages the WireGuard tunnel (userspace via [GoBackend] — works without root).
 * Stats/connection events go to callbacks so the UI can bind.
 */
class WireGuardManager(private val context: Context) {

    companion object {
        const val ALWAYS_ON = "always-on VPN"
        /**
         * 180000 ms is 3 minutes. 1800000 ms, the recovery backoff cap, is 30 minutes.
         */
        private const val API_STALE_HANDSHAKE_MS = 180000L
        private const val HANDSHAKE_TIMEOUT_MS = 12000L
        private const val REACH_ONLY = "reach-only"
        private const val RECOVERY_EVERY_MS = 90000L
        private const val RECOVERY_MAX_BACKOFF_MS = 1800000L
        private const val RELAY_HANDSHAKE_TIMEOUT_MS = 35000L
        private const val SUBNET_REACHABLE_MS = 180000L
        const val TUNNEL_NAME = "st0"
    }

    /** Ordered connect sequence for the current attempt (see [failover]). */
    private class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    inner class GarteTix : Tunnel {
        override fun getName(): String = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) {
            log("> tunnel state \u2192 $newState")
            // Polling starts only on UP. Every other state stops it, then listeners and the widget
            // are notified.
            if (newState == Tunnel.State.UP) {
                startPolling()
            } else {
                stopPolling()
                // Clears cached stats and samples off the caller's thread, so a read right after a
                // non-UP state may still briefly see the old values.
                statsScope.launch {
                    latestStats = null
                    synchronized(speedHistory) { speedHistory.clear() }
                }
            }
            onStateChanged?.invoke(newState)
            updateWidget()
        }
    }

    /**
     * The server we're currently connected/connecting to. Connected-facing reads use this
     * instead of the UI selection, falling back to the selected server when unset.
     */
    private var activeServer: ServerConfig? = null

    /**
     * The relay we actually connect to first. Falls back to the persisted first-hop code
     * (matched as a server code, then as a country code).
     */
    private var activeFirstHop: ServerConfig? = null

    @Volatile private var adoptedTunnel = false
    @Volatile private var attemptActive = false
    @Volatile var attemptCode: String? = null
        private set
    @Volatile private var attemptId = 0
    @Volatile private var confirmedCode: String? = null
    @Volatile var connSnapshot: ConnEvent? = null
        private set
    private var connectStartMs = 0L
    private var desiredGen = 0
    @Volatile private var exitInstalled: InstalledExit? = null
    @Volatile private var failover: Failover? = null
    @Volatile private var identityChanging = false
    @Volatile private var lastRecoveryMs = 0L
    @Volatile var latestStats: TrafficStats? = null
        private set

    var onConnState: ((ConnEvent) -> Unit)? = null

    /** UI sink for human-readable setup/handshake progress. */
    var onLog: ((String) -> Unit)? = null
    var onStateChanged: ((Tunnel.State) -> Unit)? = null
    var onStats: ((TrafficStats) -> Unit)? = null
    var onSubnetReachable: ((Map<String, Boolean>) -> Unit)? = null

    /** The generation a landing subnet reconcile must still match to run. */
    @Volatile private var pendingGen: Int? = null
    private var pollJob: Job? = null

    private var reachOnly = false
        set(v) {
            // Every assignment is persisted, even when the value is unchanged.
            field = v
            PrefsUtil.setActiveReachOnly(context, v)
        }

    @Volatile private var recovering = false
    private var startupChecked = false
    private var subnetsDirty = false
    private var watchdogJob: Job? = null

    private val tag = "WireGuardManager"
    /**
     * The backend is created on first use, which may happen in isConnected.
     */
    private val backend: GoBackend by lazy { GoBackend(context) }
    private val tunnel = GarteTix()
    private var confirmKeys: Set<String> = emptySet()
    private var confirmNames: Map<String, String> = emptyMap()
    private var attemptTimeoutMs = HANDSHAKE_TIMEOUT_MS

    private var installedSubnets: Set<String> = emptySet()
        set(v) {
            field = v
            PrefsUtil.setInstalledSubnets(context, v)
        }

    @Volatile var subnetReachable: Map<String, Boolean> = emptyMap()
        private set
    private val opMutex = Mutex()
    private val identityMutex = Mutex()
    @Volatile private var livePeers: Map<String, String> = emptyMap()
    @Volatile private var liveResolved: Map<String, Set<String>> = emptyMap()
    private val stall = StallDetector()
    private val recoveryBackoff = HashMap<String, Pair<Long, Long>>()
    /**
     * A SupervisorJob keeps one failing child from cancelling the other coroutines in this scope.
     */
    private val statsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val speedHistory = ArrayDeque<Float>()
    private val tracked = Any()

    init {
        // Startup check, serialized with other tunnel operations via [opMutex].
        statsScope.launch {
            // Runs on the IO scope at construction; any operation that also takes opMutex waits
            // until this check finishes.
            opMutex.withLock { startupCheckLocked() }
        }
    }

    /** Installed subnet codes while connected; falls back to the persisted set. */
    val installedSubnetCodes: Set<String>
        get() = if (!isConnected()) {
            emptySet()
        } else {
            // An empty in-memory set falls back to the persisted copy, e.g. when this instance was
            // created while the tunnel was already up.
            installedSubnets.ifEmpty { PrefsUtil.getInstalledSubnets(context) }
        }

    /** True while a subnet delta may still be in flight. */
    val subnetPending: Boolean get() = pendingGen != null

    /** Recent speed samples, oldest first. */
    val history: List<Float>
        get() = synchronized(speedHistory) { speedHistory.toList() }

    /** Keeps the last 60 speed samples. */
    private fun recordSpeed(bps: Long) {
        synchronized(speedHistory) {
            // Negative speeds are stored as 0. Once the 61st sample is added, the oldest is
            // dropped, keeping the history at 60.
            speedHistory.addLast(bps.toFloat().coerceAtLeast(0f))
            while (speedHistory.size > 60) {
                speedHistory.removeFirst()
            }
        }
    }

    /** Re-read the active server from the saved server list, keeping it if missing. */
    fun reloadActiveServer() {
        // Leaves activeServer unchanged if none is set or its code is no longer in the saved list.
        val code = activeServer?.code ?: return
        val fresh = Routing.parseServers(PrefsUtil.getServerJson(context))
            .firstOrNull { it.code == code } ?: return
        activeServer = fresh
        updateWidget()
    }

    /**
     * Up only if the backend lists the tunnel by name and reports it UP. Any backend exception
     * counts as not connected.
     */
    fun isConnected(): Boolean = try {
        backend.runningTunnelNames.contains(TUNNEL_NAME) &&
            backend.getState(tunnel) == Tunnel.State.UP
    } catch (e: Exception) {
        false
    }

    /**
     * Also checks the persisted flag, so reach-only mode survives a fresh instance whose in-memory
     * flag is false.
     */
    fun isReachOnly(): Boolean =
        isConnected() && (reachOnly || PrefsUtil.getActiveReachOnly(context))

    val connectedServerName: String?
        get() {
            if (!isConnected()) return null
            if (isReachOnly()) return context.getString(R.string.reach_only)
            // This getter has a side effect: it fills activeServer from the saved selection when
            // unset.
            if (activeServer == null) activeServer = loadSelectedServer()
            return activeServer?.name
        }

    val connectedVia: String?
        get() {
            if (isConnected() && !isReachOnly()) {
                if (activeServer == null) activeServer = loadSelectedServer()
                return activeServer?.let { Routing.viaLabel(it, firstHop()) }
            }
            return null
        }

    val connectedPath: String?
        get() {
            if (!isConnected()) return null
            val all = Routing.parseServers(PrefsUtil.getServerJson(context))
            val boxes = installedSubnetCodes.mapNotNull { c -> all.firstOrNull { it.code == c } }
            // Reach-only mode has no exit, and the first hop is only shown alongside an exit.
            val exit = if (isReachOnly()) {
                null
            } else {
                activeServer ?: loadSelectedServer().also { activeServer = it }
            }
            return Routing.routeLabel(exit, if (exit != null) firstHop() else null, boxes)
        }

    private fun firstHop(): ServerConfig? {
        activeFirstHop?.let { return it }
        val code = PrefsUtil.getActiveFirstHop(context) ?: return null
        val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
        // Tries the persisted code as a server code first, then as a country code. A successful
        // match is cached, but a null result is not, so a miss re-reads prefs on every call.
        return (servers.firstOrNull { it.code == code }
            ?: servers.firstOrNull { it.countryCode == code }).also { activeFirstHop = it }
    }

    val connectedRoute: List<Routing.RouteBranch>
        get() {
            if (!isConnected()) return emptyList()
            val all = Routing.parseServers(PrefsUtil.getServerJson(context))
            val subnets = installedSubnetCodes.mapNotNull { c -> all.firstOrNull { it.code == c } }
            val exit = if (isReachOnly()) {
                null
            } else {
                activeServer ?: loadSelectedServer().also { activeServer = it }
            }
            return Routing.routeBranches(exit, if (exit != null) firstHop() else null, subnets)
        }

    /** The currently active server code (only meaningful while [isConnected]). */
    val connectedServerCode: String?
        get() {
            if (isConnected() && !isReachOnly()) {
                if (activeServer == null) activeServer = loadSelectedServer()
                return activeServer?.code
            }
            return null
        }

    fun generateAndSaveKeyPair() {
        val keyPair = KeyPair()
        PrefsUtil.setKeyPair(
            context,
            keyPair.privateKey.toBase64(),
            keyPair.publicKey.toBase64()
        )
        log("> generated device keypair")
    }

    /** Connect to [exitServer] via [firstHop], with [failover] as further relays in
     *  preference order. */
    suspend fun connect(
        exitServer: ServerConfig?,
        firstHop: ServerConfig? = null,
        failover: List<ServerConfig> = emptyList(),
    ) {
        val failoverState = Failover(firstHop, ArrayDeque(failover))
        // Stored before connecting so later redials and recovery see this attempt's relay order.
        this.failover = failoverState
        connectOne(exitServer, failoverState, throwOnFailure = true)
    }

    private fun reconcileLater(gen: Int, block: suspend (Int) -> Unit) {
        // Fire-and-forget: the caller does not wait, and block receives the generation captured
        // now.
        statsScope.launch { block(gen) }
    }

    private suspend fun redialLater(gen: Int, exit: ServerConfig?, hop: ServerConfig?) {
        if (exit != null) {
            // Redials carry an empty failover queue and are gated on expectedGen, so no relay list
            // is retried here.
            connectOne(exit, Failover(hop, ArrayDeque()), expectedGen = gen)
        } else {
            // With no exit, the hop is dropped as well.
            connectOne(null, Failover(null, ArrayDeque()), expectedGen = gen)
        }
    }
}
