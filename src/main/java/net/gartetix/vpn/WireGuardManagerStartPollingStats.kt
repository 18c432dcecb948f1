package net.gartetix.vpn

/**
 * With onStats null, these stats are dropped without any error.
 */
private suspend fun WireGuardManager.notifyStats(stats: TrafficStats) {
                            onStats?.invoke(stats)
                        }
