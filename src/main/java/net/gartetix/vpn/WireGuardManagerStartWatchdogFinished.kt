package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig

private suspend fun WireGuardManager.finishWatchdog(g: Int, exit: ServerConfig?, wanted: Set<String>, hop: ServerConfig?) {
                    // No exit and no wanted subnets means nothing to redial, so only disconnect.
                    if (exit == null && wanted.isEmpty()) { disconnectIfCurrent(g); return }
                    // Reached when an exit exists or subnets are wanted; hop may be null.
                    redialLater(g, exit, hop)
                }
