package net.gartetix.vpn

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlin.jvm.internal.Ref
import net.gartetix.vpn.WireGuardManager.InstalledExit
import net.gartetix.vpn.WireGuardManager.Phase
import net.gartetix.vpn.model.ServerConfig

/**
 * Installs a built plan: marks the attempt as replacing, brings the tunnel up with the new config, records the targets and
 * starts tracking the planned peers with no resolution carried over from the old peers.
 */
private fun WireGuardManager.installPlan(
    phase: Ref.ObjectRef<Phase>,
    config: Config,
    planned: Set<String>,
    exitServer: ServerConfig?,
    plan: Routing.PeerPlan,
) {
    // Marked before the backend call, so a failure or cancel during it counts as the previous link
    // being replaced.
    phase.element = Phase.REPLACING
    confirmedCode = null
    backend.setState(tunnel, Tunnel.State.UP, config)
    installedSubnets = planned
    installedExit = exitServer?.let { InstalledExit(it.code, it.serverPublicKey, it.countryCode, it.kind) }
    // Persist the dialled set and clear the old set's resolutions, so the new peers start with no confirmed endpoint.
    val dialled = plan.peers.associate { it.publicKey to it.endpoint }
    // Prefs and tracking change together under the tracked lock, so a reader never sees new peers
    // with old resolutions.
    synchronized(tracked) {
        PrefsUtil.setLivePeers(context, dialled)
        PrefsUtil.setLiveResolved(context, emptyMap())
        trackPeers(dialled, carry = false)
    }
}
