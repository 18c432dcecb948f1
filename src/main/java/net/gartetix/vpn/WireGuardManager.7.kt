package net.gartetix.vpn

import android.content.Context
import kotlin.collections.ArrayDeque
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager(private val context: Context) {

    companion object

    // A pinned hop plus the queue of further candidates to fail over to.
    internal class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    // The exit currently installed in the tunnel; persisted so it can be restored later.
    @Volatile private var exitInstalled: InstalledExit? = null

    // Who the committed tunnel actually dialed: peer pubkey -> the endpoint installed for it.
    @Volatile private var livePeers: Map<String, String>? = null
    // Addresses each dialed peer's endpoint resolved to, keyed by pubkey.
    @Volatile private var liveResolved: Map<String, Set<String>> = emptyMap()
    // Per-peer recovery backoff, keyed by pubkey.
    private val recoveryBackoff = HashMap<String, Pair<Long, Long>>()

    /**
     * Look for a stalled peer whose node has moved (its endpoint no longer matches what the tunnel
     * dialed) and, if one is found, reconnect the same shape.
     */
    private suspend fun recoverMoved(gen: Int, attempt: Int, shape: Shape, stalled: List<String>,
                                     dialled: Map<String, String>) {
        val app = context.applicationContext as? GarteTixApp ?: return
        NodeList.refresh(app)   // fresh list so the new endpoint is known before reconnecting
        // The tunnel was changed or stopped during the refresh — drop this stale recovery.
        if (livePeers !== dialled || !isConnected() || currentShape() != shape) return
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
        connectOne(exit, Failover(hop, ArrayDeque()), attempt, gen = gen)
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
}
