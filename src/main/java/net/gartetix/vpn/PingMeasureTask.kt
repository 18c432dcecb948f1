package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig
import kotlin.jvm.internal.Ref

// ServersFragment.pingAndSort: measures the latency of each server and
// returns a code->rtt map. Stops early and sets the bad flag once this
// ping run is spoilt.
internal class PingMeasureTask(
    private val toPing: List<ServerConfig>,
    private val bad: Ref.BooleanRef,
    private val fragment: ServersFragment,
    private val serial: Int,
) {
    suspend fun run(): HashMap<String, Int> {
        val out = HashMap<String, Int>()
        for (s in toPing) {
            // Checked before each ping, so nothing more is measured once spoilt.
            if (fragment.spoilt(serial)) {
                bad.element = true; break
            }
            // A repeated code keeps only its last measurement.
            out[s.code] = LatencyTester.measure(s)
        }
        // The run may have been spoilt while the last server was measured
        if (fragment.spoilt(serial)) bad.element = true
        // The map may be partial; callers must check bad before trusting it.
        return out
    }
}
