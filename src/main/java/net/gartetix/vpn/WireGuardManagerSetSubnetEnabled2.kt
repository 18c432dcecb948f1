package net.gartetix.vpn

/**
 * Forwards gen and passes null for both exit and hop.
 */
private suspend fun WireGuardManager.redialSubnetChange(gen: Int) {
                redialLater(gen, null, null)
            }
