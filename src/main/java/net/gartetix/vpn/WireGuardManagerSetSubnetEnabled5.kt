package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig

/**
 * Forwards the given exit and hop as they are; either may be null.
 */
private suspend fun WireGuardManager.redialSubnetChangeWithHops(gen: Int, exit: ServerConfig?, hop: ServerConfig?) {
                redialLater(gen, exit, hop)
            }
