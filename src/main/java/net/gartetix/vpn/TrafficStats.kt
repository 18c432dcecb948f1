package net.gartetix.vpn

/**
 * Received and sent byte totals, then current, peak and average rates.
 */
data class TrafficStats(
    val rxBytes: Long,
    val txBytes: Long,
    val downBps: Long,      // текущая (мгновенная)
    val upBps: Long,
    val peakDownBps: Long,  // пиковая
    val peakUpBps: Long,
    val avgDownBps: Long,   // средняя
    val avgUpBps: Long,
    val durationSec: Long   // длительность в секундах
)
