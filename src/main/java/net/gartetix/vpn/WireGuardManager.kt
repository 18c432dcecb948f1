package net.gartetix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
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
    internal class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    /** Connection state reported through emitConn. */
    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    data class ConnEvent(val state: ConnState, val name: String?, val code: String?, val via: String? = null)

    data class InstalledExit(val code: String, val key: String, val countryCode: String, val kind: String)

    internal enum class Iface { UP, DOWN, UNKNOWN }

    /** How far an attempt got with the live interface: [UNTOUCHED] until the
     *  old tunnel starts being replaced, [REPLACING] from then on. */
    internal enum class Phase { UNTOUCHED, REPLACING }

    /** The tunnel as it was, captured BEFORE the attempt so a failure can put
     *  THIS back. */
    internal class Prev(
        val exit: ServerConfig?,
        val hop: ServerConfig?,
        val reachOnly: Boolean,
        val subnets: Set<String>,
        /** There was a CONFIRMED tunnel to restore, and it is not the one
         *  being dropped. */
        val confirmed: Boolean,
    )

    private data class Shape(val exit: String?, val hop: String?, val reach: Boolean)

    /** The app's WireGuard tunnel, named "st0". */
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
                    // A tunnel the backend took down leaves its session registered until here.
                    teardownIfDown()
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

    // True when the tracked peers belong to a tunnel that outlived the process.
    @Volatile private var adoptedTunnel = false
    /** True while an attempt is bringing a target up. */
    @Volatile private var attemptActive = false
    /** Server code of the attempt currently in flight (FAILED attribution). */
    @Volatile var attemptCode: String? = null
        private set
    /** Id of the current connect attempt. */
    @Volatile private var attemptId = 0
    /**
     * Holds the confirmed exit's code, or "reach-only" when no exit is used.
     */
    @Volatile private var confirmedCode: String? = null
    /** Most recent tunnel-level status. */
    @Volatile var connSnapshot: ConnEvent? = null
        private set
    private var connectStartMs = 0L
    // Generation counter for disconnect intent. disconnectIfCurrent(gen) checks staleness inside
    // the lock, so a disconnect superseded by a newer action is a no-op.
    private var desiredGen = 0
    // The exit currently installed in the tunnel; persisted so it can be restored later.
    @Volatile private var exitInstalled: InstalledExit? = null
    // Pre-resolved failover hop + remaining queue for the active server. Null when no resolution
    // has run.
    @Volatile private var failover: Failover? = null
    // Set by identityTransition() once its disconnect has gone through (or is forced), cleared in
    // its finally.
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

    /** True while the reach-only tunnel is up. */
    private var reachOnly = false
        set(v) {
            // Every assignment is persisted, even when the value is unchanged.
            field = v
            PrefsUtil.setActiveReachOnly(context, v)
        }

    @Volatile private var recovering = false
    private var startupChecked = false
    /** A subnet change arrived during an attempt and is still owed once it ends. */
    private var subnetsDirty = false
    // Watchdog job, cancelled by cancelWatchdog.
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

    /** Reachability per installed subnet code. */
    @Volatile var subnetReachable: Map<String, Boolean> = emptyMap()
        private set
    /** Serializes operations on the tunnel. */
    private val opMutex = Mutex()
    // Guards identity swaps end-to-end so two concurrent swaps can't disconnect → change config →
    // reconnect against each other. Distinct from opMutex, which is only held for the disconnect
    // step inside a swap.
    private val identityMutex = Mutex()
    /** Dialled peers: public key (base64) to endpoint. */
    @Volatile private var livePeers: Map<String, String> = emptyMap()
    // Addresses each dialed peer's endpoint resolved to, keyed by pubkey.
    @Volatile private var liveResolved: Map<String, Set<String>> = emptyMap()
    private val stall = StallDetector()
    /** Per-peer recovery backoff; `first` is the earliest time a peer may be recovered again. */
    private val recoveryBackoff = HashMap<String, Pair<Long, Long>>()
    /**
     * A SupervisorJob keeps one failing child from cancelling the other coroutines in this scope.
     */
    private val statsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Recent speed readings.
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
        get() = if (!isConnected) {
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
    val isConnected: Boolean get() = try {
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
        isConnected && (reachOnly || PrefsUtil.getActiveReachOnly(context))

    val connectedServerName: String?
        get() {
            if (!isConnected) return null
            if (isReachOnly()) return context.getString(R.string.reach_only)
            // This getter has a side effect: it fills activeServer from the saved selection when
            // unset.
            if (activeServer == null) activeServer = loadSelectedServer()
            return activeServer?.name
        }

    val connectedVia: String?
        get() {
            if (isConnected && !isReachOnly()) {
                if (activeServer == null) activeServer = loadSelectedServer()
                return activeServer?.let { Routing.viaLabel(it, firstHop()) }
            }
            return null
        }

    val connectedPath: String?
        get() {
            if (!isConnected) return null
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
            if (!isConnected) return emptyList()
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
            if (isConnected && !isReachOnly()) {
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
        connectOne(exitServer, failoverState, bump = true)
    }

    /**
     * Hands the caller's generation to the block unchanged; any Exception thrown there stops here.
     */
    private fun reconcileLater(gen: Int, block: suspend (Int) -> Unit) {
        // Fire-and-forget: the caller does not wait, and block receives the generation captured
        // now.
        statsScope.launch {
            // Failures of the delayed block are deliberately ignored.
            try { block(gen) } catch (e: Exception) { }
        }
    }

    private suspend fun redialLater(gen: Int, exit: ServerConfig?, hop: ServerConfig?) {
        if (exit != null) {
            // Redials carry an empty failover queue and are gated on expectGen, so no relay list
            // is retried here.
            connectOne(exit, Failover(hop, ArrayDeque()), expectGen = gen)
        } else {
            // With no exit, the hop is dropped as well.
            connectOne(null, Failover(null, ArrayDeque()), expectGen = gen)
        }
    }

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
            withContext(NonCancellable) { endIdentityChange() }
        }
    }

    /**
     * False only when the disconnect failed; swap never runs then.
     */
    suspend fun changeIdentity(swap: suspend () -> Unit): Boolean =
        identityTransition {
            resetAndReport(swap)
        } ?: false

    // Reach-only = direct mode: connects with no server config and an empty failover.
    suspend fun connectReachOnly() {
        failover = null            // no failover in direct mode
        connectOne(null, Failover(null, ArrayDeque()), bump = true)
    }

    private fun enabledSubnets() = Routing.usableSubnets(Routing.parseServers(PrefsUtil.getServerJson(context)), PrefsUtil.getEnabledSubnets(context))

    /** Clears the identity-changing flag under [opMutex]. */
    internal suspend fun endIdentityChange() {
        // Taken under the mutex so the flag never changes mid-operation.
        opMutex.withLock { identityChanging = false }
    }

    /**
     * Runs a config swap on the IO dispatcher so it does not block the caller, then reports the swap as committed. A failing swap
     * throws rather than returning false.
     */
    private suspend fun resetAndReport(block: suspend () -> Unit): Boolean {
        swapOnIo(block)
        // Reached only when the swap returned; a thrown failure skips this.
        return true
    }

    /** A backend swap runs on the IO dispatcher so it never blocks the caller's thread. */
    internal suspend inline fun swapOnIo(crossinline swap: suspend () -> Unit) =
        withContext(Dispatchers.IO) { swap() }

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
        if (next == cur && (on || code !in installedSubnetCodes)) return true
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

    /**
     * Forwards gen and passes null for both exit and hop.
     */
    private suspend fun reconcileSubnetOn(gen: Int) {
        redialLater(gen, null, null)
    }

    /**
     * Same call as reconcileSubnetOn: gen forwarded, exit and hop null.
     */
    private suspend fun reconcileReach(gen: Int) {
        redialLater(gen, null, null)
    }

    /**
     * Forwards the given exit and hop as they are; either may be null.
     */
    private suspend fun reconcileExit(gen: Int, exit: ServerConfig?, hop: ServerConfig?) {
        redialLater(gen, exit, hop)
    }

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
        if (TUNNEL_NAME in backend.runningTunnelNames && backend.getState(tunnel) == Tunnel.State.UP)
            Iface.UP else Iface.DOWN
    } catch (e: Exception) { Iface.UNKNOWN }
    internal fun backendUp(): Boolean = ifaceState() == Iface.UP

    /** Brings the tunnel down and clears the active state; false if it may still be up. */
    internal suspend fun tearDownAttempt(): Boolean {
        val down = withContext(Dispatchers.IO) {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null) == Tunnel.State.DOWN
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
        reachOnly = false
        installedSubnets = emptySet()
        subnetReachable = emptyMap()
        setInstalledExit(null)
        untrackPeers()
        PrefsUtil.setActiveFirstHop(context, null)
        return true
    }

    /**
     * The backend reports the tunnel down but a session was left registered: a dropped link or a backend-down. Confirmed only here,
     * under [opMutex] and past the `attemptActive` guard, so it can never pre-empt an in-progress attempt.
     */
    private suspend fun teardownIfDown() {
        opMutex.withLock {
            // Bail while an attempt is active or the interface is not down. Clearing state then would
            // wipe a link that is still being set up.
            if (attemptActive || ifaceState() != Iface.DOWN) return
            activeServer = null
            activeFirstHop = null
            confirmedCode = null
            reachOnly = false
            installedSubnets = emptySet()
            setInstalledExit(null)
            untrackPeers()
            PrefsUtil.setActiveFirstHop(context, null)
            // With a pending change the switches stay on and no teardown is announced.
            if (pendingGen != null) return@withLock
            switchesOff()
            val st = connSnapshot?.state
            // Skip when already DOWN or FAILED, so a failure is not overwritten.
            if (st != ConnState.DOWN && st != ConnState.FAILED)
                emitConn(ConnState.DOWN, null, null)
        }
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
        if (reachOnly && confirmedCode == REACH_ONLY) {
            emitConn(ConnState.UP, context.getString(R.string.reach_only), null)
            return
        }
        emitConn(ConnState.FAILED, attemptedName, attemptCode)
    }

    /** Busy means an attempt is in flight; serial is the current attemptId. */
    val isAttempting: Boolean get() = attemptActive
    val linkSerial: Int get() = attemptId

    /** Connects to [exitServer] while holding [opMutex]. See [connectOneLocked]. */
    private suspend fun connectOne(
        exitServer: ServerConfig?,
        seq: Failover?,
        expectAttempt: Int? = null,
        bump: Boolean = false,
        expectGen: Int? = null
    ) {
        // Kotlin's Mutex is not reentrant, so code running under this lock must not call
        // connectOne again, or it suspends forever.
        opMutex.withLock {
            connectOneLocked(exitServer, seq, expectAttempt, bump, expectGen)
        }
    }

    /**
     * Links to [exitServer], or to the reach subnets only when it is null.
     * [bump] advances desiredGen; steps that pass false keep the current
     * generation. A failure rolls back to, or falls back from, the tunnel
     * captured before the attempt.
     */
    private suspend fun connectOneLocked(
        exitServer: ServerConfig?,
        seq: Failover?,
        expectAttempt: Int? = null,
        bump: Boolean = false,
        expectGen: Int? = null,
        dropping: Boolean = false,
    ) {
        startupCheckLocked()
        // A watchdog/failover that has been superseded must stop before it
        // takes a generation or an attempt id.
        if (expectAttempt != null && expectAttempt != attemptId) return
        // Superseded before it could take a generation: no tunnel is built.
        // pendingGen is cleared so what waits behind it is not blocked.
        if (expectGen != null && expectGen != desiredGen) {
            log("> queued reconciliation skipped - superseded by a newer action")
            // pendingGen is cleared only while it still names this generation, so a newer pending
            // one is left in place.
            if (pendingGen == expectGen) pendingGen = null
            return
        }
        // No link may come UP while the account identity is being changed.
        if (identityChanging) {
            log("!! link refused: the account is changing")
            // Only a queued call, one that passed expectGen, releases pendingGen here.
            if (expectGen != null && pendingGen == expectGen) pendingGen = null
            return
        }
        /**
         * This comes after every guard, so a refused or superseded call never advances desiredGen.
         */
        if (bump) desiredGen++
        // From here this attempt's watchdog/failover are live.
        val myAttempt = ++attemptId
        val name = exitServer?.name ?: context.getString(R.string.reach_only)
        attemptCode = exitServer?.code
        attemptActive = true

        // The tunnel we came up as, for a failure to restore. [dropping] marks
        // it as not worth restoring.
        val prev = Prev(
            hop = activeFirstHop, exit = activeServer, reachOnly = reachOnly,
            subnets = installedSubnets,
            confirmed = confirmedCode != null && confirmedCode ==
                (activeServer?.code ?: REACH_ONLY) && !dropping,
        )
        // Shared with the IO block and the rollback/fallback paths.
        val phase = Ref.ObjectRef<Phase>().apply { element = Phase.UNTOUCHED }
        try {
            // Only persist a real selection; REACH ONLY keeps the last one.
            if (expectAttempt != null) {
                exitServer?.code?.let { PrefsUtil.setSelectedNode(context, it) }
            }
            // error() throws IllegalStateException. The generic catch handles it as a failure with
            // phase still UNTOUCHED.
            val privateKey = PrefsUtil.getPrivateKey(context)
                ?: error("No private key stored - call generateAndSaveKeyPair() first")

            // Reach subnets ride in this SAME config as extra peers.
            val (reach, needsSetup) = enabledSubnets()
            // A reach server with no tunnel address yet is left out, and the
            // user is told why.
            for (s in needsSetup) log("!! ${s.name}: no tunnel address yet - left out (re-run its installer)")

            // ONE planner decides the egress, the peer's endpoint and the routes.
            val plan = Routing.peerPlan(exitServer, seq?.hop, reach)
            val config = buildConfig(privateKey, plan)
            // REACH ONLY: confirm on ANY reach server. Otherwise confirm on the
            // egress by PUBLIC KEY.
            confirmKeys = if (exitServer == null) reach.map { it.serverPublicKey }.toSet()
                          else setOf(exitServer.serverPublicKey)
            // Keys are public keys. If two servers share one, associate keeps the later name.
            confirmNames = (listOfNotNull(exitServer) + reach)
                .associate { it.serverPublicKey to it.name }
            // A relayed reach server gets a wider window to come up.
            attemptTimeoutMs = if (exitServer == null) (if (reach.any { it.via != null }) RELAY_HANDSHAKE_TIMEOUT_MS else HANDSHAKE_TIMEOUT_MS)
                               else HANDSHAKE_TIMEOUT_MS
            // The active fields change before the tunnel is up. prev was captured earlier, so a
            // failure can restore them.
            activeServer = exitServer
            // The hop is remembered as active only when it is really part of
            // the egress's chain. See [Routing.isMultiHop].
            val usedHop = if (seq?.hop != null && exitServer != null && Routing.isMultiHop(exitServer, seq.hop)) seq.hop else null
            activeFirstHop = usedHop
            reachOnly = exitServer == null
            // The set is computed here but stored only once the tunnel is up.
            val installed = reach.map { it.code }.toSet()
            subnetsDirty = false
            PrefsUtil.setActiveFirstHop(context, activeFirstHop?.code)
            // The endpoint the plan decided on.
            val endpoint = exitServer?.let { Routing.endpointFor(it, seq?.hop) }
            if (exitServer == null) {
                log("> reach only: ${reach.joinToString { "${it.name} @ ${it.nodeIp}" }}")
            } else {
                if (usedHop != null) {
                    log("> multi-hop: you -> ${usedHop.name} -> ${exitServer.name} (egress) via $endpoint")
                } else if (seq?.hop?.code == exitServer.code) {
                    log("> ${exitServer.name} is the first hop itself - direct link")
                } else if (seq?.hop != null) {
                    log("!! multi-hop unavailable for ${exitServer.name} (no hop port) - direct link instead")
                } else if (exitServer.via != null) {
                    log("> relay: you -> ${Routing.countryLabel(exitServer.via)} -> ${exitServer.name} via $endpoint")
                } else {
                    log("> link request: ${exitServer.name} @ ${exitServer.endpoint}")
                }
            }
            if (exitServer != null && reach.isNotEmpty()) {
                log("> with: ${reach.joinToString { "${it.name} @ ${it.nodeIp}" }}")
            }

            // The attempt's start time is taken just before CONNECTING is emitted.
            connectStartMs = System.currentTimeMillis()
            // Both CONNECTING and the watchdog are tied to myAttempt.
            emitConn(ConnState.CONNECTING, name, exitServer?.code)
            startWatchdog(name, myAttempt, seq)

            // phase flips inside the IO block, just before setState. A failure before this point,
            // such as a missing private key, still reports UNTOUCHED.
            withContext(Dispatchers.IO) {
                installPlan(phase, config, installed, exitServer, plan)
            }
        } catch (e: CancellationException) {
            // Cancelled: put the previous tunnel back before rethrowing.
            withContext(NonCancellable) { rollBackLocked(myAttempt, phase, prev, name) }
            throw e
        } catch (e: Exception) {
            // The failure is not rethrown. The fallback decides from phase whether the live
            // interface was touched.
            withContext(NonCancellable) { fallBackLocked(myAttempt, phase, prev, name, e, seq) }
        }
    }

    /**
     * Settles a cancelled switch/connect: once the watchdog is disarmed the attempt is final. The previous link is kept when it was
     * never replaced, is confirmed and the backend is up; otherwise the attempt is torn down, or left up as stuck when that fails.
     */
    private suspend fun rollBackLocked(myAttempt: Int, phase: Ref.ObjectRef<Phase>, prev: Prev, label: String) {
        // Only the current attempt settles; a stale cancel is dropped.
        if (myAttempt != attemptId) return
        cancelWatchdog()
        // Advanced first, so any step still running for this attempt sees itself stale and stops.
        attemptId++
        failover = null
        if (phase.element != Phase.UNTOUCHED || !prev.confirmed || !backendUp()) {
            // The previous link was replaced, unconfirmed or is down: tear the attempt down, or report it stuck when that fails.
            if (tearDownAttempt()) { attemptActive = false; emitConn(ConnState.DOWN, null, null) } else stuckUp(label)
        } else {
            keepPrevious(prev)
        }
    }

    /**
     * Handles a failed link step: when the previous link was never replaced, is confirmed and the backend is still up, it is kept.
     * Otherwise the attempt is torn down and the failover moves on, or the link is reported stuck when the teardown fails.
     */
    private suspend fun fallBackLocked(
        myAttempt: Int,
        phase: Ref.ObjectRef<Phase>,
        prev: Prev,
        label: String,
        e: Exception,
        seq: Failover?,
    ) {
        // A newer attempt owns the state, so a stale failure must not touch it.
        if (myAttempt != attemptId) return
        cancelWatchdog()
        if (phase.element == Phase.UNTOUCHED && prev.confirmed && backendUp()) {
            // Bumping the id makes any late step of this attempt stale.
            attemptId++
            failover = null
            log("!! switch to $label failed (${reason(e)}) - still linked to ${prev.exit?.name ?: context.getString(R.string.reach_only)}")
            keepPrevious(prev)
        } else if (tearDownAttempt()) {
            advanceOrFail(seq, myAttempt, label, "link failed (${reason(e)})")
        } else {
            stuckUp(label)
        }
    }

    /**
     * Installs a built plan: marks the attempt as replacing, brings the tunnel up with the new config, records the targets and
     * starts tracking the planned peers with no resolution carried over from the old peers.
     */
    private fun installPlan(
        phase: Ref.ObjectRef<Phase>,
        config: Config,
        planned: Set<String>,
        exitServer: ServerConfig?,
        plan: Routing.PeerPlan,
    ) {
        // From here the old tunnel is being replaced.
        // Marked before the backend call, so a failure or cancel during it counts as the previous link
        // being replaced.
        phase.element = Phase.REPLACING
        confirmedCode = null
        backend.setState(tunnel, Tunnel.State.UP, config)
        // This runs only after setState returns, so a failed setState leaves
        // installedSubnets as captured in prev.
        installedSubnets = planned
        setInstalledExit(exitServer?.let { InstalledExit(it.code, it.serverPublicKey, it.countryCode, it.kind) })
        // Persist the dialled set and clear the old set's resolutions, so the new peers start with no confirmed endpoint.
        val dialled = plan.peers.associate { it.publicKey to it.endpoint }
        // Prefs and tracking change together under the tracked lock, so a reader never sees new peers
        // with old resolutions.
        synchronized(tracked) {
            PrefsUtil.setLivePeers(context, dialled)
            PrefsUtil.setLiveResolved(context, emptyMap())
            trackPeers(dialled, adopted = false)
        }
    }

    /** A readable reason for [e]: its message, else its cause's, else its type. */
    internal fun reason(e: Exception): String =
        e.message?.takeIf { it.isNotBlank() }
            ?: e.cause?.message?.takeIf { it.isNotBlank() }
            ?: e.javaClass.simpleName

    /** Restores [prev] as the current, confirmed tunnel and reports it UP. */
    internal fun keepPrevious(prev: Prev) {
        activeServer = prev.exit
        activeFirstHop = prev.hop
        reachOnly = prev.reachOnly
        installedSubnets = prev.subnets
        // REACH_ONLY must match the sentinel compared when prev.confirmed is computed, or a
        // restored reach-only tunnel would not count as confirmed next time.
        confirmedCode = prev.exit?.code ?: REACH_ONLY
        attemptCode = prev.exit?.code
        // This ends the attempt, so nothing keeps treating it as in progress.
        attemptActive = false
        PrefsUtil.setActiveFirstHop(context, prev.hop?.code)
        val exit = prev.exit
        if (exit != null) {
            // Only a restored exit rewrites the saved selection. A reach-only restore keeps the
            // last one.
            PrefsUtil.setSelectedNode(context, exit.code)
            PrefsUtil.setSelectedCode(context, exit.countryCode)
            emitConn(ConnState.UP, exit.name, exit.code, Routing.viaLabel(exit, prev.hop))
        } else {
            emitConn(ConnState.UP, context.getString(R.string.reach_only), null)
        }
    }

    /** Fire a tunnel-level status to any mounted listener and latch it into
     *  `connSnapshot`. The snapshot is updated whether or not a listener exists. */
    private fun emitConn(state: ConnState, name: String?, code: String?, via: String? = null) {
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
                val pub = key.toBase64(); val p = stats.peer(key)
                pub in dialled && p != null && stall.sample(
                    pub, p.rxBytes, p.txBytes, p.latestHandshakeEpochMillis, now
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
        if (stalled.isNotEmpty() && now - lastRecoveryMs >= RECOVERY_EVERY_MS) {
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

    /**
     * Look for a stalled peer whose node has moved (its endpoint no longer matches what the tunnel
     * dialed) and, if one is found, reconnect the same shape.
     */
    private suspend fun recoverMoved(gen: Int, attempt: Int, shape: Shape, stalled: List<String>,
                                     dialled: Map<String, String>) {
        val app = context.applicationContext as? GarteTixApp ?: return
        NodeList.refresh(app)   // fresh list so the new endpoint is known before reconnecting
        // The tunnel was changed or stopped during the refresh — drop this stale recovery.
        if (livePeers !== dialled || !isConnected || currentShape() != shape) return
        val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
        val exit = shape.exit?.let { c -> servers.firstOrNull { it.code == c } }
        val hop = shape.hop?.let { c -> servers.firstOrNull { it.code == c } }
        // A pinned exit or hop is gone from the node list: back off instead of reconnecting.
        if ((shape.exit != null && exit == null) || (shape.hop != null && hop == null)) {
            backOff(stalled)
            return
        }
        val moved = stalled.mapNotNull { pub ->
            val was = dialled[pub] ?: return@mapNotNull null
            val node = servers.firstOrNull { it.serverPublicKey == pub }
            val now = when {
                // A peer missing from the list yields a null current endpoint for
                // StallDetector.moved to judge.
                node == null -> null
                // For the pinned exit, the current endpoint comes from Routing.endpointFor with
                // the hop, not from its plain node endpoint.
                exit != null && pub == exit.serverPublicKey -> Routing.endpointFor(exit, hop)
                else -> node.endpoint
            }
            // Only hostname endpoints are resolved again; for literal addresses nowAddrs stays
            // null.
            val nowAddrs = if (StallDetector.isHostname(was)) resolve(StallDetector.hostOf(was)) else null
            if (StallDetector.moved(was, now, liveResolved[pub], nowAddrs)) "${node?.name ?: "?"} -> ${now ?: was}" else null
        }
        if (moved.isEmpty()) {
            // Nothing moved — note it toward backoff so a repeat isn't re-hunted.
            backOff(stalled)
            return
        }
        // A move was found, so the stalled peers' backoff is cleared before reconnecting.
        synchronized(recoveryBackoff) { stalled.forEach { recoveryBackoff.remove(it) } }
        log("> node moved (${moved.joinToString()}) - reconnecting")
        // `attempt` and `gen` pass through to the reconnect.
        connectOne(exit, Failover(hop, ArrayDeque()), attempt, expectGen = gen)
    }

    /** Stores the installed exit and persists it as `code|key|countryCode|kind` (null clears it). */
    internal fun setInstalledExit(e: InstalledExit?) {
        exitInstalled = e
        PrefsUtil.setInstalledExit(context, e?.let { listOf(it.code, it.key, it.countryCode, it.kind).joinToString("|") })
    }

    /** The installed exit, restored from prefs when not yet cached; null if absent or malformed. */
    private fun installedExit(): InstalledExit? =
        exitInstalled ?: PrefsUtil.getInstalledExit(context)
            ?.split("|")
            ?.takeIf { it.size == 4 }
            ?.let { InstalledExit(it[0], it[1], it[2], it[3]).also { restored -> exitInstalled = restored } }

    /**
     * Closes the tunnel of an exit that stopped answering and redials a replacement,
     * reporting the attempt as failed if the redial throws.
     */
    private suspend fun recoverDeadExit(
        gen: Int, attempt: Int, shape: Shape, old: InstalledExit
    ) {
        val app = context.applicationContext as? GarteTixApp ?: return
        val myAttempt = opMutex.withLock {
            // A poll still in flight when this attempt was already superseded,
            // or already recovering one node, must not kick off another rescue.
            if (gen != desiredGen || attempt != attemptId || identityChanging ||
                attemptActive || !backendUp() || installedExit()?.key != old.key
            ) return
            // Bumping the id makes every older attempt fail its own id check and drop its result,
            // and attemptActive blocks a second rescue until this one ends.
            attemptId++; val mine = attemptId; attemptActive = true
            // Dropping the old plan keeps its remaining exits from being tried for this new
            // attempt.
            attemptCode = old.code; failover = null
            cancelWatchdog()

            val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
            // If no listed server has the code, the code itself is shown.
            val whoIs = servers.firstOrNull { it.code == old.code }?.name ?: old.code
            log("> $whoIs stopped answering - closing the tunnel to look for it")
            emitConn(ConnState.CONNECTING, whoIs, old.code)
            if (!tearDownAttempt()) {
                // The teardown failed, so report the stuck tunnel instead of redialling.
                stuckUp(whoIs)
                return
            }
            mine
        }

        // The redial runs outside opMutex. Only the attempt id is carried out of the lock, and
        // later steps recheck it before touching shared state.
        try { rescueRedial(app, myAttempt, shape, old) }
        catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still cancels, instead of being reported
            // as a failed rescue.
            if (e is CancellationException) throw e
            opMutex.withLock {
                // Failure is reported only if no newer attempt has started since, so a stale
                // rescue cannot overwrite a newer connection's state.
                if (myAttempt == attemptId) {
                    log("!! rescue failed (${reason(e)})")
                    attemptActive = false
                    switchesOff()
                    emitConn(ConnState.FAILED, old.code, old.code)
                }
            }
        }
    }

    /**
     * Redials after a dead exit: the old exit first, then the other nodes of its group.
     * When the tunnel rode a first hop, only exits reachable through a first hop are kept;
     * if none is left the attempt is reported as failed.
     */
    private suspend fun rescueRedial(
        app: GarteTixApp, myAttempt: Int, shape: Shape, old: InstalledExit
    ) {
        NodeList.refresh(app)
        val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
        val exit = servers.firstOrNull { it.code == old.code }
        // Every candidate's latency is taken as 0.
        val candidates =
            listOfNotNull(exit) +
                Routing.groupFor(servers, old.kind, old.countryCode) { 0 }
                    .filter { it.code != old.code }

        // Keep the previous first hop if it is still listed, otherwise pick a new one.
        val hop = if (shape.hop != null) {
            servers.firstOrNull { it.code == shape.hop } ?: Routing.pickFirstHop(
                servers, true, PrefsUtil.getFirstHop(context),
                candidates.firstOrNull()?.code ?: old.code
            ) { 0 }
        } else null
        var order = candidates
        var stopping: String? = null
        if (shape.hop != null && hop == null) {
            stopping = "no first hop is left - not connecting direct instead"
        } else if (hop != null) {
            order = candidates.filter {
                it.code != hop.code && Routing.isMultiHop(it, hop)
            }
        }
        val target = order.firstOrNull()
        if (stopping == null && target == null) {
            stopping = "no node in its country is left to reach" +
                (hop?.let { " through ${it.name}" } ?: "")
        }
        if (stopping != null) {
            opMutex.withLock {
                if (myAttempt != attemptId) return
                log("!! ${old.code}: $stopping")
                attemptActive = false
                switchesOff()
                emitConn(ConnState.FAILED, old.code, old.code)
            }
            return
        }

        // The target is dialled first and only the rest go in the queue, so it is not tried twice.
        // For example, order [A, B, C] dials A and queues [B, C].
        val plan = Failover(hop, ArrayDeque(order.drop(1)))
        // The target is non-null here, because a null target always sets stopping, which returns
        // above.
        connectOne(target!!, plan, myAttempt)
    }

    /** The network API requests should use instead of the tunnel, or null to stay on the tunnel. */
    fun apiBypassNetwork(): Network? {
        return if (backendUp() && !isReachOnly()) {
            val installed = installedExit() ?: return null
            val handshake = try {
                backend.getStatistics(tunnel).peer(Key.fromBase64(installed.key))
                    ?.latestHandshakeEpochMillis() ?: 0L
            } catch (e: Exception) {
                // A failed statistics read counts as no handshake, so the tunnel is treated as
                // dead.
                0L
            }
            // Without a handshake in the last three minutes the tunnel is taken as dead,
            // so requests go out on the underlying network instead.
            val alive = handshake > 0 &&
                System.currentTimeMillis() - handshake <= API_STALE_HANDSHAKE_MS
            if (!alive) ownNetwork() else null
        } else null
    }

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
                val wait = ((recoveryBackoff[k]?.second ?: 45_000L) * 2).coerceAtMost(RECOVERY_MAX_BACKOFF_MS)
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
        val stats = backend.getStatistics(tunnel)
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
            val stats = backend.getStatistics(tunnel)
            val now = System.currentTimeMillis()
            enabled.associate { n ->
                val hs = stats.peers().firstOrNull { it.toBase64() == n.serverPublicKey }
                    ?.let { stats.peer(it)?.latestHandshakeEpochMillis() } ?: 0L
                // A timestamp of 0 means the peer has never handshaken; otherwise the handshake
                // must be under 180,000 ms (3 min) old.
                n.code to (hs > 0L && now - hs < SUBNET_REACHABLE_MS)
            }
        }
    } catch (_: Exception) { null }

    private fun startWatchdog(attemptedName: String, attempt: Int, seq: Failover?) {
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
                        backend.getRunningTunnelNames().contains(TUNNEL_NAME) &&
                            backend.getState(tunnel) == Tunnel.State.UP
                    } catch (_: Exception) { false }
                    val answeredBy = if (running) confirmedBy() else null
                    if (answeredBy != null) {
                        log("> handshake confirmed: $attemptedName" + if (reachOnly) " (answered by $answeredBy)" else "")
                        // The attempt succeeded, so the failover sequence is finished.
                        failover = null; confirmedCode = attemptCode ?: REACH_ONLY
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
                                reconcileLater(g) { subnetReconcile(it, exit, want, hop) }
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

    private suspend fun subnetReconcile(g: Int, exit: ServerConfig?, wanted: Set<String>, hop: ServerConfig?) {
        // No exit and no wanted subnets means nothing to redial, so only disconnect.
        if (exit == null && wanted.isEmpty()) { disconnectIfCurrent(g); return }
        // Reached when an exit exists or subnets are wanted; hop may be null.
        redialLater(g, exit, hop)
    }

    // Does nothing when no watchdog is running; clearing the reference makes repeated calls no-ops.
    internal fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    // ── connection ───────────────────────────────────────────────────────────────────────────────

    /**
     * If subnets are enabled and the backend is up, reconnects through connectOneLocked with an
     * empty failover instead of tearing the tunnel down. Otherwise behaves like disconnect.
     */
    suspend fun disconnectExit(): Boolean =
        opMutex.withLock {
            startupCheckLocked()
            // With subnets enabled and the backend up, this forces a reconnect with no server and an
            // empty queue instead of a teardown; connectOneLocked bumps desiredGen on this branch.
            if (enabledSubnets().first.isNotEmpty() && backendUp()) {
                failover = null
                connectOneLocked(null, Failover(null, ArrayDeque()), bump = true, dropping = true)
                true
            } else {
                desiredGen++
                disconnectLocked()
            }
        }

    // Public disconnect entry.
    suspend fun disconnect(): Boolean =
        opMutex.withLock {
            desiredGen++
            disconnectLocked()
        }

    private suspend fun disconnectLocked(): Boolean {
        // attemptId changes before teardown, so an id captured by any earlier attempt no longer
        // matches.
        attemptId++
        failover = null
        subnetsDirty = false
        cancelWatchdog()
        log("> tearing down link…")
        val tornDown = tearDownAttempt()
        // If teardown was not carried out, attemptActive keeps its value, DOWN is not emitted, and the
        // caller gets false.
        return if (tornDown) {
            attemptActive = false
            emitConn(ConnState.DOWN, null, null)
            true
        } else {
            // "?" is reported when no server is recorded as active.
            stuckUp(activeServer?.name ?: "?")
            false
        }
    }

    /** The node auto-connect targets, chosen from the saved server list and node preferences. */
    fun defaultServer(): ServerConfig? {
        val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
        return Routing.defaultServer(
            servers,
            PrefsUtil.getPreferredNode(context),
            PrefsUtil.getSelectedCode(context),
            PrefsUtil.getSelectedNode(context),
        )
    }

    /**
     * All auto-connect paths (widget, always-on) connect to a single default node. Returns false
     * without connecting while identity is changing, an attempt is active, the backend is up, there
     * is no key or the subscription is inactive, or no node is known yet.
     */
    suspend fun connectDefault(reason: String): Boolean =
        opMutex.withLock {
            startupCheckLocked()
            // These three checks return false without logging; only a missing key or node is logged.
            if (identityChanging || attemptActive || backendUp()) return@withLock false
            if (PrefsUtil.getPrivateKey(context) == null || PrefsUtil.isSubscriptionInactive(context)) {
                log("> $reason: not connecting - no key, or the key is not active")
                return@withLock false
            }
            val server = defaultServer()
            if (server == null) {
                log("> $reason: not connecting - no node yet")
                return@withLock false
            }
            val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
            val hop =
                Routing.pickFirstHop(
                    servers,
                    PrefsUtil.getMultiHop(context),
                    PrefsUtil.getFirstHop(context),
                    server.code,
                ) { 0 }
            log("> $reason: ${server.name}")
            val seq = Failover(hop, ArrayDeque(Routing.failoverFor(servers, server) { 0 }))
            // failover already refers to this sequence when connectOneLocked runs.
            failover = seq
            connectOneLocked(server, seq, bump = true)
            true
        }

    /** Home-screen widget connect: one default node. Failures are ignored. */
    fun connectFromWidget() {
        // Returns at once; the result of connectDefault and any Exception it throws are dropped.
        statsScope.launch {
            try {
                connectDefault("widget")
            } catch (e: Exception) {
            }
        }
    }

    /** Always-on VPN connect: one default node. Failures are ignored. */
    fun connectForAlwaysOn() {
        // Returns at once; the result of connectDefault and any Exception it throws are dropped.
        statsScope.launch {
            try {
                connectDefault(ALWAYS_ON)
            } catch (e: Exception) {
            }
        }
    }

    // Called from the widget; failures of the disconnect are ignored.
    fun disconnectFromWidget() {
        statsScope.launch {
            // Runs on the IO scope so the widget caller never waits on the disconnect.
            try { disconnect() } catch (_: Exception) { }
        }
    }

    private fun updateWidget() {
        try { StreamWidgetProvider.updateAll(context) } catch (_: Exception) { }
    }

    private fun loadSelectedServer(): ServerConfig? {
        val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
        // An exact node match wins. If none matches, it falls back to the first server with the
        // selected country code.
        servers.find { it.code == PrefsUtil.getSelectedNode(context) }?.let { return it }
        val cc = PrefsUtil.getSelectedCode(context) ?: return null
        return servers.find { it.countryCode == cc }
    }

    private fun buildConfig(privateKey: String, plan: Routing.PeerPlan): Config {
        val ifaceBuilder = Interface.Builder()
            .parsePrivateKey(privateKey)
            .addAddress(InetNetwork.parse(plan.address))
            .setMtu(1280)
        if (plan.dns) {
            // Custom DNS servers from settings; without any, the exit's DNS is used.
            val fixed = DnsInput.parse(PrefsUtil.getCustomDns(context))
            // Needs plan.exit whenever plan.dns is set. Otherwise this throws.
            val servers = fixed.servers.ifEmpty { listOf(plan.exit!!.dns) }
            for (ip in servers) ifaceBuilder.addDnsServer(InetAddress.getByName(ip))
        }
        // Split tunnel: only apps that are currently installed are excluded.
        val excluded = PrefsUtil.getExcludedApps(context).filterTo(mutableSetOf()) { pkg ->
            try { context.packageManager.getApplicationInfo(pkg, 0); true }
            catch (_: Exception) { false }
        }
        if (excluded.isNotEmpty()) log("> split-tunnel: ${excluded.size} app(s) excluded")
        if (excluded.isNotEmpty()) {
            ifaceBuilder.excludeApplications(excluded)
        }

        val iface = ifaceBuilder.build()

        val configBuilder = Config.Builder().setInterface(iface)
        for (peer in plan.peers) {
            val peerBuilder = Peer.Builder()
                .parsePublicKey(peer.publicKey)
                .setEndpoint(InetEndpoint.parse(peer.endpoint))
                .setPersistentKeepalive(peer.keepalive)
            for (cidr in peer.allowedIps) peerBuilder.addAllowedIp(InetNetwork.parse(cidr))
            configBuilder.addPeer(peerBuilder.build())
        }
        return configBuilder.build()
    }

    private fun log(msg: String) {
        Log.d(tag, msg)
        val line = msg.removePrefix("> ")
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and log runs
        // on several threads.
        val timestamped = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + "  $line"
        PrefsUtil.appendLog(context, timestamped)
        onLog?.invoke(timestamped)
    }

    fun ensurePolling() {
        // Leaves a running loop alone, since a restart would reset the session start and peaks.
        if (isConnected && pollJob?.isActive != true) startPolling()
    }

    /** Re-tracks the saved peers that the still-running tunnel actually carries. */
    private fun adoptSurvivingTunnel() {
        try {
            // Copied so that retainAll below doesn't change the map PrefsUtil returned.
            val saved = HashMap(PrefsUtil.getLivePeers(context))
            val running = backend.getStatistics(tunnel).peers().map { it.toBase64() }.toSet()
            saved.keys.retainAll(running)
            synchronized(tracked) {
                // Adopts only if nothing is tracked yet, so a dial that raced ahead is not
                // overwritten. The nested lock on tracked in trackPeers is re-entrant.
                if (saved.isNotEmpty() && livePeers.isEmpty()) trackPeers(saved, true)
            }
        } catch (_: Exception) { }
    }

    /** Records the dialled peers. Their names are resolved in the background,
     *  except for an adopted tunnel, which reuses the saved resolutions. */
    private fun trackPeers(dialled: Map<String, String>, adopted: Boolean) {
        synchronized(tracked) {
            livePeers = dialled
            // Cleared first so the previous peers' resolutions never pair with the new peer set
            // while resolution runs.
            liveResolved = emptyMap()
            adoptedTunnel = adopted
            synchronized(stall) { stall.reset() }
            if (adopted) {
                // Adopted tunnel: reuse the saved resolutions, limited to the adopted peers.
                liveResolved = PrefsUtil.getLiveResolved(context).filterKeys { it in dialled }
                return
            }
        }
        // Fresh dial: resolve in the background and keep the result only if
        // this peer set is still the live one when it comes back.
        statsScope.launch {
            val resolved = resolveNames(dialled)
            synchronized(tracked) {
                // Identity check, not equality: a later trackPeers or untrackPeers replaces
                // livePeers, so a resolution that finishes after that is dropped instead of
                // overwriting the newer state.
                if (livePeers === dialled) {
                    liveResolved = resolved
                    PrefsUtil.setLiveResolved(context, resolved)
                }
            }
        }
    }

    private fun untrackPeers() = synchronized(tracked) {
        livePeers = emptyMap()
        PrefsUtil.setLivePeers(context, emptyMap())
        PrefsUtil.setLiveResolved(context, emptyMap())
    }

    /** The current shape: reach-only, or the selected node and first-hop codes. */
    private fun currentShape(): Shape = when {
        isReachOnly() -> Shape(null, null, true)
        else -> {
            // The loaded server is cached in activeServer for later calls.
            val server = activeServer ?: loadSelectedServer()?.also { activeServer = it }
            Shape(server?.code, firstHop()?.code, false)
        }
    }

    /** Total rx/tx bytes of the tunnel, or null if the statistics can't be read. */
    private fun readTotals(): Pair<Long, Long>? = try {
        val s = backend.getStatistics(tunnel)
        s.totalRx() to s.totalTx()
    } catch (_: Exception) { null }

    private fun startPolling() {
        // Only one poll loop may run at a time.
        pollJob?.cancel()
        pollJob = statsScope.launch {
            val sessionStart = System.currentTimeMillis()
            // Pick up the peers of a tunnel that outlived the process.
            if (livePeers.isEmpty() && !attemptActive) adoptSurvivingTunnel()
            // Seeding from the current counters keeps bytes carried before this loop started out
            // of the first delta and the lifetime totals. If they can't be read, the seed is zero.
            val seed = readTotals() ?: (0L to 0L)
            var lastRx = seed.first
            var lastTx = seed.second
            var lastTime = sessionStart
            var peakDown = 0L
            var peakUp = 0L
            while (isActive) {
                delay(1000L)
                val now = System.currentTimeMillis()
                // An unreadable poll is skipped without touching lastRx, lastTx or lastTime, so
                // the next successful delta covers the whole gap and dt grows to match.
                val (rx, tx) = readTotals() ?: continue

                // Real elapsed time, at least 1 ms, so a late tick doesn't inflate the rate. For
                // example, 250000 bytes over 1250 ms gives 200000 B/s.
                val dt = ((now - lastTime).coerceAtLeast(1) / 1000.0)
                val dlSpeed = ((rx - lastRx) / dt).toLong().coerceAtLeast(0)
                val ulSpeed = ((tx - lastTx) / dt).toLong().coerceAtLeast(0)
                peakDown = maxOf(peakDown, dlSpeed)
                peakUp   = maxOf(peakUp,   ulSpeed)
                // Add this poll's delta to the lifetime totals; coerceAtLeast
                // guards against counters going backwards.
                if (rx > lastRx || tx > lastTx) {
                    PrefsUtil.addLifetime(
                        context,
                        (rx - lastRx).coerceAtLeast(0),
                        (tx - lastTx).coerceAtLeast(0)
                    )
                }

                // Whole seconds, at least 1, so the averages never divide by zero in the first
                // second.
                val elapsed = ((now - sessionStart) / 1000).coerceAtLeast(1)
                val stats = TrafficStats(rx, tx, dlSpeed, ulSpeed, peakDown, peakUp, rx / elapsed, tx / elapsed, elapsed)
                latestStats = stats
                recordSpeed(dlSpeed)
                checkStall(now)

                // Publish subnet reachability only when it changes.
                readSubnetReachability()?.let { mapped ->
                    if (mapped != subnetReachable) {
                        subnetReachable = mapped
                        withContext(Dispatchers.Main) { publishSubnetReachable(mapped) }
                    }
                }

                withContext(Dispatchers.Main) { publishStats(stats) }
                updateWidget()

                lastRx = rx; lastTx = tx; lastTime = now
            }
        }
    }

    /**
     * With onSubnetReachable null, the reachability map is dropped without a report.
     */
    private suspend fun publishSubnetReachable(r: Map<String, Boolean>) {
        onSubnetReachable?.invoke(r)
    }

    /**
     * With onStats null, these stats are dropped without any error.
     */
    private suspend fun publishStats(stats: TrafficStats) {
        onStats?.invoke(stats)
    }

    // Turns every enabled subnet switch off once the tunnel is known to be down.
    internal fun switchesOff() {
        // With nothing enabled this returns before writing prefs, logging or notifying, so
        // repeated calls are no-ops.
        if (PrefsUtil.getEnabledSubnets(context).isEmpty()) return
        PrefsUtil.setEnabledSubnets(context, emptySet())
        log("> subnet switches off: the tunnel is down")
        // Tell the UI now.
        statsScope.launch(Dispatchers.Main) { onSubnetReachable?.invoke(subnetReachable) }
    }

    // Once, when the real state first resolves: a tunnel that is down with subnet switches still
    // on and no connect in flight leaves stale switches, so they are turned off.
    private fun startupCheckLocked(): Boolean {
        if (startupChecked) return false
        val state = ifaceState()
        if (state == Iface.UNKNOWN) return false
        // Marked done only once the state is known; while it is UNKNOWN the flag stays false, so a
        // later call tries again.
        startupChecked = true
        // Both attemptActive and pendingGen must be clear, so switches that a starting connect
        // depends on are never cleared mid-attempt.
        if (state == Iface.DOWN && !attemptActive && pendingGen == null &&
            PrefsUtil.getEnabledSubnets(context).isNotEmpty()) {
            switchesOff()
            // True only when switches were actually turned off; every other path returns false.
            return true
        }
        return false
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        latestStats = null
        // Cleared under the deque's own lock so it cannot interleave with other synchronized
        // access to it.
        synchronized(speedHistory) { speedHistory.clear() }
    }
}
