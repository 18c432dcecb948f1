/*
 * Shows live tunnel telemetry: current speeds, a download-rate sparkline, the route, and session
 * and lifetime totals. On resume it registers two callbacks with the app-wide WireGuardManager,
 * then paints either the manager's cached stats or an offline view. Callbacks may arrive off the
 * main thread, so they are posted to the UI thread and dropped once the fragment is no longer
 * added. On pause and when the view is destroyed, each callback is cleared only if it is still
 * this fragment's own.
 */
package net.gartetix.vpn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.wireguard.android.backend.Tunnel

class StatsFragment : Fragment() {

    private lateinit var tvStatState: TextView
    private lateinit var tvCurDown: TextView
    private lateinit var tvCurUp: TextView
    private lateinit var tvCurDownUnit: TextView
    private lateinit var tvCurUpUnit: TextView
    private lateinit var sparkline: SparklineView
    private lateinit var route: RouteView
    private lateinit var tvExitNode: TextView
    private lateinit var tvPath: TextView
    private lateinit var tvUptime: TextView
    private lateinit var tvSessDown: TextView
    private lateinit var tvSessUp: TextView
    private lateinit var tvPeakDown: TextView
    private lateinit var tvLifeDown: TextView
    private lateinit var tvLifeUp: TextView

    /**
     * Kept in a field so it has a stable identity that releaseCallbacks can compare with ===, and
     * the isAdded check skips samples that arrive after the fragment has left its activity.
     */
    private val statsCb: (TrafficStats) -> Unit = { stats ->
        activity?.runOnUiThread { if (isAdded) render(stats) }
    }
    /**
     * Only non-UP states are handled here, and an UP state leaves the screen as it is until the
     * next stats sample renders.
     */
    private val stateCb: (Tunnel.State) -> Unit = { state ->
        activity?.runOnUiThread { if (isAdded && state != Tunnel.State.UP) renderOffline() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_stats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvStatState = view.findViewById(R.id.tvStatState)
        tvCurDown = view.findViewById(R.id.tvCurDown)
        tvCurUp = view.findViewById(R.id.tvCurUp)
        tvCurDownUnit = view.findViewById(R.id.tvCurDownUnit)
        tvCurUpUnit = view.findViewById(R.id.tvCurUpUnit)
        sparkline = view.findViewById(R.id.sparkline)
        route = view.findViewById(R.id.route)
        // Tapping the route opens the route map.
        route.setOnClickListener { openRouteMap(demo = false) }
        // Debug builds: a long press opens the map in its "busy" demo mode.
        if (BuildConfig.DEBUG) {
            route.setOnLongClickListener {
                openRouteMap(demo = true)
                true
            }
        }
        tvExitNode = view.findViewById(R.id.tvExitNode)
        tvPath = view.findViewById(R.id.tvPath)
        tvUptime = view.findViewById(R.id.tvUptime)
        tvSessDown = view.findViewById(R.id.tvSessDown)
        tvSessUp = view.findViewById(R.id.tvSessUp)
        tvPeakDown = view.findViewById(R.id.tvPeakDown)
        tvLifeDown = view.findViewById(R.id.tvLifeDown)
        tvLifeUp = view.findViewById(R.id.tvLifeUp)
        view.findViewById<TextView>(R.id.tvScreenTitle).setFontVariationSettings("'wght' 700, 'ROND' 100")

        refreshStatic()
    }

    override fun onResume() {
        super.onResume()
        val m = manager()
        m.ensurePolling()
        m.onStats = statsCb
        m.onStateChanged = stateCb
        // Reloads the sparkline from the manager's history so that samples taken while paused are
        // shown.
        sparkline.load(m.history)
        if (m.isConnected) {
            // Draws the cached sample with push = false so it is not appended to the sparkline
            // that was just reloaded; a connected manager with no sample yet falls back to the
            // offline view.
            m.latestStats?.let { render(it, push = false) } ?: renderOffline()
        } else renderOffline()
    }

    override fun onPause() {
        super.onPause()
        releaseCallbacks()
    }

    private fun releaseCallbacks() {
        val m = manager()
        // Another screen may have installed its own callback since this one registered, and the
        // identity check makes sure only ours is cleared.
        if (m.onStats === statsCb) m.onStats = null
        if (m.onStateChanged === stateCb) m.onStateChanged = null
    }

    private fun render(s: TrafficStats, push: Boolean = true) {
        // Falls back to "node" in the header when the manager has no server name.
        val tunnelName = manager().connectedServerName ?: "node"
        tvStatState.text = "TELEMETRY · ${tunnelName.uppercase()}"
        route.setRoute(manager().connectedRoute, isLive = true)

        // Current speed — number and unit rendered separately.
        val (downVal, downUnit) = Formatters.speedParts(s.downBps)
        val (upVal, upUnit) = Formatters.speedParts(s.upBps)
        tvCurDown.text = downVal
        tvCurDownUnit.text = downUnit
        tvCurUp.text = upVal
        tvCurUpUnit.text = upUnit

        tvUptime.text = Formatters.duration(s.durationSec)
        tvSessDown.text = Formatters.bytes(s.rxBytes)
        tvSessUp.text = Formatters.bytes(s.txBytes)
        tvPeakDown.text = Formatters.speed(s.peakDownBps)

        // Only fresh samples from statsCb extend the sparkline, one point per sample.
        if (push) sparkline.push(s.downBps.toFloat())
        refreshStatic()
    }

    /**
     * Zeros every per-session field and clears the sparkline, while refreshStatic still fills the
     * exit node, path and lifetime totals.
     */
    private fun renderOffline() {
        tvStatState.text = "TELEMETRY · OFFLINE"
        route.setRoute(emptyList(), isLive = false)
        tvCurDown.text = "0"
        tvCurDownUnit.text = "B/s"
        tvCurUp.text = "0"
        tvCurUpUnit.text = "B/s"
        tvUptime.text = "00:00:00"
        tvSessDown.text = "0 B"
        tvSessUp.text = "0 B"
        tvPeakDown.text = "0 B/s"
        sparkline.clear()
        refreshStatic()
    }

    private fun openRouteMap(demo: Boolean) {
        // Don't stack a second map.
        if (childFragmentManager.findFragmentByTag("route-map") != null) return
        RouteMapDialog().apply {
            // The normal map gets an empty Bundle, and only demo mode carries the "demo" entry.
            arguments = Bundle().apply { if (demo) putString("demo", "busy") }
        }.show(childFragmentManager, "route-map")
    }

    private fun refreshStatic() {
        // requireContext throws when the fragment is detached, and the callers reach this point
        // only from view lifecycle methods or from isAdded-guarded callbacks.
        val ctx = requireContext()
        tvExitNode.text = manager().connectedServerName ?: "-"
        tvPath.text = manager().connectedPath ?: "-"
        tvLifeDown.text = Formatters.bytes(PrefsUtil.getLifetimeRx(ctx))
        tvLifeUp.text = Formatters.bytes(PrefsUtil.getLifetimeTx(ctx))
    }

    private fun manager(): WireGuardManager =
        (requireActivity().application as GarteTixApp).wireGuardManager

    override fun onDestroyView() {
        super.onDestroyView()
        // Harmless after onPause has already run, because the identity checks then find nothing of
        // ours to clear.
        releaseCallbacks()
    }
}
