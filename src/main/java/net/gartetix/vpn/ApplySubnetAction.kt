/*
 * Turns a false result or a thrown exception into one message, which is logged and possibly
 * toasted. Then the subnet rows are redrawn from the manager's current enabled, reachable,
 * installed, pending and connected state.
 */
package net.gartetix.vpn

import android.content.Context
import android.widget.Toast

// ServersFragment.applySubnet: turns a subnet tunnel on or off, logs and
// shows any failure, then refreshes the adapter's subnet state.
internal class ApplySubnetAction(
    private val ctx: Context,
    private val code: String,
    private val app: GarteTixApp,
    private val on: Boolean,
    private val fragment: ServersFragment,
) {
    suspend fun run() {
        val servers = Routing.parseServers(PrefsUtil.getServerJson(ctx))
        // If no parsed server has this code, the raw code is used instead, so every message still
        // has a label.
        val name = servers.firstOrNull { it.code == code }?.name ?: code
        var msg: String?
        try {
            val ok = app.wireGuardManager.setSubnetEnabled(code, on)
            msg = if (ok) null else "$name: the tunnel could not be changed - see Activity"
        } catch (e: Exception) {
            msg = "$name: ${e.message}"
            reportFailure(msg)
            refreshSubnetRows()
            return
        }
        reportFailure(msg)
        refreshSubnetRows()
    }

    private fun reportFailure(msg: String?) {
        if (msg != null) {
            PrefsUtil.appendLog(ctx, "!! $msg")
            // Every failure goes to the log, but the toast only appears while the fragment is
            // visible.
            if (fragment.visibleNow()) Toast.makeText(ctx, "!! $msg", Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun refreshSubnetRows() {
        if (fragment.isAdded) {
            fragment.adapter.setSubnets(
                PrefsUtil.getEnabledSubnets(ctx), fragment.manager().subnetReachable,
                fragment.manager().installedSubnetCodes,
                fragment.manager().subnetPending,
                fragment.manager().isConnected,
            )
        }
    }
}
