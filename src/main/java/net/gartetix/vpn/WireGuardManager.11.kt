package net.gartetix.vpn

import android.content.Context
import android.util.Log
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import net.gartetix.vpn.model.ServerConfig
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WireGuardManager(private val context: Context) {

    private val tag = "DIAG-WG"

    @Volatile private var latestStats: TrafficStats? = null

    private var pollJob: Job? = null

    private val statsScope = CoroutineScope(Dispatchers.IO)
    private val tunnel = GarteTix()
    private val stall = StallDetector()

    private var onLog: ((String) -> Unit)? = null
    private var activeServer: ServerConfig? = null

    @Volatile private var attemptActive: Boolean = false

    // True when the tracked peers belong to a tunnel that outlived the process.
    @Volatile private var adoptedTunnel: Boolean = false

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
        if (isConnected() && pollJob?.isActive != true) startPolling()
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

    @Volatile var subnetReachable: Map<String, Boolean>? = null
        private set
    @Volatile private var livePeers: Map<String, String> = emptyMap()   // publicKey -> name
    @Volatile private var liveResolved: Map<String, Set<String>> = emptyMap() // publicKey -> resolved IPs
    private val tracked = Any()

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

}
