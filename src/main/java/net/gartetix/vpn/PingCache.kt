package net.gartetix.vpn

/** Process-lifetime cache of the last ping results. `isFresh` is true while the results are
 *  non-empty and younger than TTL_MS. */
object PingCache {
    private const val TTL_MS = 60_000L
    var pings: Map<String, Int> = emptyMap(); private set
    private var lastMs = 0L

    /**
     * Empty results never count as fresh, whatever their age. With lastMs at 0, nothing is fresh
     * before the first put.
     */
    val isFresh: Boolean get() = pings.isNotEmpty() && System.currentTimeMillis() - lastMs < TTL_MS

    fun put(p: Map<String, Int>) { pings = p; lastMs = System.currentTimeMillis() }
}
