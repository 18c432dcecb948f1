package net.gartetix.vpn

/**
 * Runs a config swap on the IO dispatcher so it does not block the caller, then reports the swap as committed. A failing swap
 * throws rather than returning false.
 */
private suspend fun WireGuardManager.resetAndReport(block: suspend () -> Unit): Boolean {
    swapOnIo(block)
    // Reached only when the swap returned; a thrown failure skips this.
    return true
}
