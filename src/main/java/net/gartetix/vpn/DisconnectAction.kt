package net.gartetix.vpn

// ServersFragment.disconnect: drops the exit tunnel; failures are ignored.
internal class DisconnectAction(private val manager: WireGuardManager) {
    suspend fun run() {
        // The error is neither logged nor shown; run() always returns normally.
        try {
            manager.disconnectExit()
        } catch (e: Exception) {
        }
    }
}
