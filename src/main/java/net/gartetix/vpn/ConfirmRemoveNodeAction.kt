package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig

// ServersFragment.confirmRemoveNode: before a node is removed, drop the exit
// tunnel if it is the connected server, or disable it if it is a subnet.
internal class ConfirmRemoveNodeAction(private val server: ServerConfig) {
    suspend fun invoke(m: WireGuardManager) {
        // A connected exit is only disconnected, never subnet-disabled; a node that is neither is
        // left untouched.
        val isExit = m.connectedServerCode == server.code
        if (isExit) m.disconnectExit() else if (Routing.isSubnet(server)) m.setSubnetEnabled(server.code, false)
    }
}
