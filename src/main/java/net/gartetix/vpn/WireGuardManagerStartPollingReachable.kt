package net.gartetix.vpn

/**
 * With onSubnetReachable null, the reachability map is dropped without a report.
 */
private suspend fun WireGuardManager.notifySubnetReachable(r: Map<String, Boolean>) {
                            onSubnetReachable?.invoke(r)
                        }
