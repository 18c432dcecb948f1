package net.gartetix.vpn

/**
 * Hands the caller's generation to the block unchanged; any Exception thrown there stops here.
 */
private suspend fun WireGuardManager.reconcileLater(gen: Int, block: suspend (Int) -> Unit) {
            // Failures of the delayed block are deliberately ignored.
            try { block(gen) } catch (e: Exception) { }
        }
