package net.gartetix.vpn

import android.content.Context
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.gartetix.vpn.model.ServerConfig
import kotlin.collections.ArrayDeque

// This file holds the last segment of the WireGuardManager class: the subnet switch-off path,
// the startup check, polling teardown, and the nested types and tunnel callback it uses.
// Members this segment uses and that are declared elsewhere in the class:
//   val subnetReachable: Map<String, Boolean>
//   internal fun ifaceState(): Iface
//   private fun updateWidget()
//   internal fun log(msg: String)
//   private fun startPolling()
class WireGuardManager(private val context: Context) {

    companion object {}

    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    data class ConnEvent(val state: ConnState, val name: String?, val code: String?, val via: String? = null)

    data class InstalledExit(val code: String, val key: String, val countryCode: String, val kind: String)

    internal enum class Iface { UP, DOWN, UNKNOWN }

    internal enum class Phase { UNTOUCHED, REPLACING }

    internal class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    internal class Prev(
        val exit: ServerConfig?,
        val hop: ServerConfig?,
        val reachOnly: Boolean,
        val subnets: Set<String>,
        val confirmed: Boolean
    )

    private data class Shape(val exit: String?, val hop: String?, val reach: Boolean)

    var onStateChanged: ((Tunnel.State) -> Unit)? = null

    @Volatile private var attemptActive: Boolean = false

    @Volatile private var pendingGen: Int? = null

    private var startupChecked = false

    private var reachOnly = false

    var onSubnetReachable: ((Map<String, Boolean>) -> Unit)? = null

    @Volatile private var latestStats: TrafficStats? = null

    private var pollJob: Job? = null

    // Recent speed readings.
    private val speedHistory = ArrayDeque<Float>()

    // Own scope for polling.
    private val statsScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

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

    /** The app's WireGuard tunnel, named "st0". */
    inner class GarteTix : Tunnel {
        override fun getName(): String = "st0"

        override fun onStateChange(newState: Tunnel.State) {
            log("> tunnel state \u2192 $newState")
            if (newState == Tunnel.State.UP) {
                startPolling()
            } else {
                stopPolling()
                // Every non-UP state, not only DOWN, re-sends reachability; statsScope runs on
                // Main, so the listener is called on the main thread.
                statsScope.launch { onSubnetReachable?.invoke(subnetReachable) }
            }
            // Polling is already started or stopped before outside listeners hear of the new
            // state.
            onStateChanged?.invoke(newState)
            updateWidget()
        }
    }
}
