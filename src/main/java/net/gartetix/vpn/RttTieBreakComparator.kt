/*
 * Wraps another comparator and orders the servers it ranks equal by their fragment.rtt values from
 * the pings map.
 */
package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig
import kotlin.comparisons.compareValues

// Breaks ties of the previous comparator by ascending round-trip time.
internal class RttTieBreakComparator(
    private val previous: Comparator<ServerConfig>,
    private val fragment: ServersFragment,
    private val pings: Map<String, Int>,
) : Comparator<ServerConfig> {
    override fun compare(a: ServerConfig, b: ServerConfig): Int {
        var r = previous.compare(a, b)
        // For two equal-ranked servers with rtt 40 and 90, compareValues is negative, so the 40
        // one sorts first.
        if (r == 0) r = compareValues(fragment.rtt(pings, a.code), fragment.rtt(pings, b.code))
        return r
    }
}
