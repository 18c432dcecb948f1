package net.gartetix.vpn

/**
 * Same call as redialSubnetChange: gen forwarded, exit and hop null.
 */
private suspend fun WireGuardManager.redialSubnetChangeAgain(gen: Int) {
                redialLater(gen, null, null)
            }
