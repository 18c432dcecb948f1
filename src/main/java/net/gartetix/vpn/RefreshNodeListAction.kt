package net.gartetix.vpn

// ServersFragment.refreshNodeList: refreshes the node list and reloads the
// servers if it changed while the fragment is still added.
internal class RefreshNodeListAction(
    private val app: GarteTixApp,
    private val fragment: ServersFragment,
) {
    suspend fun run() {
        val changed = NodeList.refresh(app)
        // The refresh always runs; reloading needs both a change and an attached fragment.
        if (changed && fragment.isAdded) fragment.loadServers()
    }
}
