package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig
import kotlin.comparisons.compareValues

// Used by ServersFragment.regroup: servers in the preferred country sort first.
internal class CountryFirstComparator(private val preferred: String?) :
    Comparator<ServerConfig> {
    /**
     * Arguments are swapped so true sorts before false: a preferred-country server comes first,
     * and two matches or two misses compare equal.
     */
    override fun compare(a: ServerConfig, b: ServerConfig): Int =
        compareValues(b.countryCode == preferred, a.countryCode == preferred)
}
