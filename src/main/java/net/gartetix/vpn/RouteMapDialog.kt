/*
 * Shows the route as one RouteMapView inside an AlertDialog and refreshes it once a second while
 * the fragment is started. On each tick, feed picks a source. If the "demo" argument names an
 * entry of DEMOS, that fixed reading is used. Otherwise it reads the app's WireGuardManager route,
 * connection flag, subnet reachability and latest rates, plus PingCache latencies. Both sources go
 * through Routing.starOrder before setRoute. onStart launches the loop and onStop cancels it, so
 * no reads happen while the dialog is stopped.
 */
package net.gartetix.vpn

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The full route as a radial map ([RouteMapView]): the live route of the tunnel, or, with the
 * argument "demo", one of [DEMOS].
 *
 * The live route is read again every second while the dialog is started; the view only lays
 * out again when the route or its readings change.
 */
class RouteMapDialog : DialogFragment() {

    /**
     * map is assigned in onCreateDialog, which runs before onStart, so feed always finds it bound.
     */
    private lateinit var map: RouteMapView
    /**
     * feedJob keeps a handle on the loop so that onStop can cancel it. A later onStart replaces it
     * with a fresh loop.
     */
    private var feedJob: Job? = null

    /** A fixed reading for the preview and for debug builds. */
    class Demo(
        val route: List<Routing.RouteBranch>,
        val reachable: Map<String, Boolean>,
        val latency: Map<String, Int>,
        val downBps: Long,
        val upBps: Long,
    )

    /**
     * The keys are values of the "demo" argument. An unknown key gives null in feed, which falls
     * back to the live route.
     */
    companion object {
        val DEMOS: Map<String, Demo> = mapOf(
            // An exit through a hop, subnets sharing that hop and another, direct ones, one silent.
            "busy" to Demo(
                route = listOf(
                    Routing.RouteBranch(hop = "NL", end = "DE", name = "Frankfurt", viaName = "Amsterdam",
                        code = "de-fra-1", exit = true, hopKey = "nl-ams-1"),
                    Routing.RouteBranch(hop = "NL", end = "NAS", name = "nas", viaName = "Netherlands",
                        code = "sn-nas", address = "10.66.0.21", hopKey = "nl-ams-1"),
                    Routing.RouteBranch(hop = "NL", end = "PLEX", name = "plex", viaName = "Netherlands",
                        code = "sn-plex", address = "10.66.0.22", hopKey = "nl-ams-1"),
                    Routing.RouteBranch(hop = "FR", end = "HOMELAB", name = "homelab", viaName = "France",
                        code = "sn-lab", address = "10.66.0.23", hopKey = "fr-par-1"),
                    Routing.RouteBranch(hop = null, end = "PI", name = "pi",
                        code = "sn-pi", address = "10.66.0.24"),
                    Routing.RouteBranch(hop = null, end = "CAMERA", name = "camera",
                        code = "sn-cam", address = "10.66.0.25"),
                ),
                reachable = mapOf("sn-nas" to true, "sn-plex" to true, "sn-lab" to true,
                    "sn-pi" to true, "sn-cam" to false),
                latency = mapOf("de-fra-1" to 42),
                downBps = 2_400_000L,
                upBps = 180_000L,
            ),
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // Sizes are converted from dp to pixels. At density 3.0, the 340 dp map height becomes
        // 1020 px and the 12 dp padding becomes 36 px.
        val dp = resources.displayMetrics.density
        map = RouteMapView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (340 * dp).toInt()
            )
        }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (12 * dp).toInt()
            setPadding(pad, pad, pad, pad)
            addView(map)
        }
        // The DONE button has a null listener, so pressing it only dismisses the dialog.
        return AlertDialog.Builder(ctx)
            .setTitle("Route")
            .setView(box)
            .setPositiveButton("DONE", null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // The loop never ends by itself. It stops only when delay sees the cancellation from
        // onStop.
        feedJob = lifecycleScope.launch {
            while (true) {
                // feed runs before the first delay, so the map is filled as soon as the dialog
                // starts rather than a second later.
                feed()
                delay(1_000)
            }
        }
    }

    override fun onStop() {
        feedJob?.cancel()
        super.onStop()
    }

    private fun feed() {
        // The argument is read again on every tick. A missing argument, or an unknown demo name,
        // selects the live branch.
        val demo = arguments?.getString("demo")?.let { DEMOS[it] }
        if (demo != null) {
            // A demo always reports itself as connected, whatever the real tunnel is doing.
            map.setRoute(Routing.starOrder(demo.route), true, demo.reachable, demo.latency,
                demo.downBps, demo.upBps)
        } else {
            val m = (requireActivity().application as GarteTixApp).wireGuardManager
            // latestStats may be null. In that case both rates are drawn as 0.
            val stats = m.latestStats
            map.setRoute(Routing.starOrder(m.connectedRoute), m.isConnected, m.subnetReachable,
                PingCache.pings, stats?.downBps ?: 0L, stats?.upBps ?: 0L)
        }
    }

}
