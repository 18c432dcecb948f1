package net.gartetix.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import net.gartetix.vpn.model.ServerConfig
import org.json.JSONObject

/**
 * How long to wait, in milliseconds, before an answer counts as missing.
 */
internal const val NO_ANSWER_AFTER_MS = 60_000L

class ServersFragment : Fragment() {

    internal lateinit var adapter: ServerAdapter
    private var allServers: List<ServerConfig> = emptyList()
    private var servers: List<ServerConfig> = emptyList()

    private lateinit var tvConnectionStatus: TextView
    private var pendingServer: ServerConfig? = null
    private var pendingSubnetCode: String? = null
    private var failedName: String? = null
    private var pingJob: Job? = null

    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Only one of the two pending values is expected to be set; both are cleared below
            // whatever the outcome.
            pendingServer?.let { connectTo(it) }
            pendingSubnetCode?.let { applySubnet(it, true) }
        } else if (pendingSubnetCode != null) {
            // A declined consent for a server pick needs no UI undo, since nothing was marked
            // connecting yet.
            adapter.notifyDataSetChanged() // declined: snap the switch back off
        }
        pendingServer = null
        pendingSubnetCode = null
    }

    // Scans a node's claim QR; anything that isn't a claim code gets a toast.
    // On a real result, ask for a name, then claim.
    private val claimLauncher = registerForActivityResult(ScanContract()) { result ->
        val claim = QrUtil.decodeClaim(result.contents)
        when {
            // A null contents with no claim hits neither branch, so a cancelled scan stays silent.
            claim != null -> askNameThenClaim(claim)
            result.contents != null -> Toast.makeText(
                requireContext(), "not a GarteTix claim code", Toast.LENGTH_SHORT,
            ).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_servers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Restore a mid-flight subnet toggle across recreation: without this
        // the VPN consent completing after recreation enables nothing.
        pendingSubnetCode = savedInstanceState?.getString("pendingSubnetCode")
        tvConnectionStatus = view.findViewById(R.id.tvConnectionStatus)
        view.findViewById<TextView>(R.id.tvScreenTitle).setFontVariationSettings("'wght' 700, 'ROND' 100")

        val rv = view.findViewById<RecyclerView>(R.id.rvServers)
        adapter = ServerAdapter(
            onConnectCountry = { server -> onServerTapped(server) },
            onRemoveNode = { server -> showNodeMenu(server) },
            onConnectNode = { server -> onNodeTapped(server) },
            onFastest = { onFastestTapped() },
            onToggleSection = { open -> PrefsUtil.setExpandedSections(requireContext(), open) },
            onAdd = { section ->
                when (section) {
                    NodeSection.MINE -> showAddExitDialog()

                    NodeSection.SUBNET -> NodeDialog.addSubnet()
                        .show(parentFragmentManager, NodeDialog.TAG)

                    else -> Toast.makeText(
                        requireContext(), getString(R.string.sec_soon_toast), Toast.LENGTH_SHORT,
                    ).show()
                }
            },
            onSubnetToggle = { server, enable -> onSubnetToggled(server, enable) },
        )
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        loadServers()

        // the node dialog reports back here; act on the chosen mode
        parentFragmentManager.setFragmentResultListener(
            NodeDialog.REQUEST, viewLifecycleOwner,
        ) { _, b ->
            val code = b.getString(NodeDialog.ARG_CODE)
            val name = b.getString(NodeDialog.ARG_NAME)
            // The "add", "name" and "rename" modes require the dialog to send a code, and "rename"
            // also a name; a missing one throws here.
            when (b.getString(NodeDialog.ARG_MODE)) {
                NodeDialog.MODE_SCAN -> launchClaimScanner()
                NodeDialog.MODE_ADD, NodeDialog.MODE_NAME ->
                    claimNode(code!!, name)
                NodeDialog.MODE_RENAME -> renameNode(code!!, name!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadServers()
        // The callbacks are installed on every resume and released in onPause and onDestroyView,
        // so the manager only calls back into a fragment that is on screen.
        manager().onStats = statsCb
        manager().onConnState = connStateCb
        manager().onSubnetReachable = subnetCb
        manager().ensurePolling()
        // replay the last reported state; with no snapshot yet, fall back to
        // the manager's own view of the link
        val snap = manager().connSnapshot
        if (snap == null) {
            updateStatusBadge(manager().connectedServerName)
        } else if (snap.state == WireGuardManager.ConnState.UP && !manager().isConnected) {
            // a stale UP snapshot while no tunnel is connected: trust the
            // manager over the snapshot
            adapter.setConnected(null, null)
            updateStatusBadge(null)
        } else {
            connStateCb(snap)
        }
    }

    override fun onPause() {
        super.onPause()
        // release the manager callbacks while off-screen so a navigated-away
        // fragment can't leak the Activity via a long-lived closure
        releaseCallbacks()
    }

    // only clear the manager callbacks if we still own them (another instance
    // may have taken them over)
    private fun releaseCallbacks() {
        // The callbacks are val properties, so each instance compares against the same function
        // objects it installed; another instance's callbacks never match and are left alone.
        if (manager().onStats == statsCb) manager().onStats = null
        if (manager().onConnState == connStateCb) manager().onConnState = null
        if (manager().onSubnetReachable == subnetCb) manager().onSubnetReachable = null
    }

    // a scanned claim code: offer a name before claiming the node
    private fun askNameThenClaim(code: String) {
        NodeDialog.name(code).show(parentFragmentManager, NodeDialog.TAG)
    }

    // manual add of an exit node
    private fun showAddExitDialog() {
        NodeDialog.add().show(parentFragmentManager, NodeDialog.TAG)
    }

    // exit-row long-press: rename or remove; a subnet exit with a tunnel
    // address also offers to copy that address
    private fun showNodeMenu(server: ServerConfig) {
        val copyable = Routing.isSubnet(server) && server.nodeIp != null
        // The copy action exists only as the third item, so the else branch below is reached only
        // when copyable is true.
        val actions = if (copyable) arrayOf("Rename", "Remove", "Copy address ${server.nodeIp}")
            else arrayOf("Rename", "Remove")
        AlertDialog.Builder(requireContext())
            .setTitle(server.name)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> NodeDialog.rename(server.code, server.name)
                        .show(parentFragmentManager, NodeDialog.TAG)
                    1 -> confirmRemoveNode(server)
                    else -> {
                        val cm = requireContext().getSystemService(
                            Context.CLIPBOARD_SERVICE,
                        ) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText(
                            "address", server.nodeIp,
                        ))
                        Toast.makeText(requireContext(),
                            "> ${server.nodeIp} copied", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    // SUBNET-section toggle: turning it on needs the VPN consent, turning it
    // off never does
    private fun onSubnetToggled(server: ServerConfig, enable: Boolean) {
        val ctx = requireContext()
        if (enable && !Routing.subnetUsable(server)) {
            // without a tunnel address the subnet can't be adopted; say what
            // to do instead
            Toast.makeText(ctx,
                "!! ${server.name} has no tunnel address yet - re-run its installer",
                Toast.LENGTH_LONG).show()
            // The enabled set is unchanged, so rebinding the rows restores the switch.
            adapter.notifyDataSetChanged() // snap the switch back off
            return
        }
        // carry the code: the launcher callback fires asynchronously
        val consent = if (enable) VpnService.prepare(ctx) else null
        val code = server.code
        if (consent != null) {
            pendingSubnetCode = code
            vpnPermissionLauncher.launch(consent)
        } else {
            applySubnet(code, enable)
        }
    }

    private fun applySubnet(code: String, enable: Boolean) {
        val app = requireActivity().application as GarteTixApp
        val ctx = app.applicationContext
        // This runs on the app scope so the preference and the applied routes stay in step even if
        // the fragment goes away; the reload is skipped then.
        app.appScope.launch {
            ApplySubnetAction(ctx, code, app, enable, this@ServersFragment).run()
        }
    }

    // persist the consent-pending toggle across recreation
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingSubnetCode", pendingSubnetCode)
    }

    // run an account mutation off the main thread, then refresh and log the
    // outcome; committed runs once the server side succeeded
    private fun runNodeOp(
        logLine: String,
        onResult: (ok: Boolean, error: String?) -> Unit = { _, _ -> },
        committed: suspend (WireGuardManager) -> Unit = {},
        op: suspend (account: String, pubKey: String) -> ApiClient.Result<String>,
    ) {
        val app = requireActivity().application as GarteTixApp
        val ctx = app.applicationContext
        app.appScope.launch {
            runNodeOpBody(app, ctx, logLine, committed, onResult, op)
        }
    }

    private fun renameNode(code: String, name: String) {
        // The log falls back to the code when the node is no longer in the list.
        val old = allServers.find { it.code == code }?.name ?: code
        // An unchanged name makes no request and writes no log line.
        if (name == old) return // saved an unchanged name - nothing to do
        runNodeOp("node renamed · $old → $name") { account, key -> RenameNodeCall(code, name).invoke(account, key) }
    }

    private fun confirmRemoveNode(server: ServerConfig) {
        val ctx = requireContext()
        AlertDialog.Builder(ctx)
            .setTitle("Remove ${server.name}?")
            .setMessage(
                "It disappears from this account and stops accepting your " +
                "devices. The box keeps WireGuard installed - re-run the " +
                "installer to add it back."
            )
            .setPositiveButton("REMOVE") { _, _ ->
                runNodeOp(
                    logLine = "node removed · ${server.name}",
                    committed = { wg -> ConfirmRemoveNodeAction(server).invoke(wg) },
                ) { account, key -> RemoveNodeCall(server).invoke(account, key) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun claimNode(code: String, name: String?) {
        val ctx = requireContext()
        // A failure overwrites this line below. On success the status is left for the refresh's
        // reload to repaint.
        tvConnectionStatus.text = "CLAIMING NODE…"
        tvConnectionStatus.setTextColor(ctx.getColor(R.color.amber))
        runNodeOp(
            logLine = "node claimed · $code" + (name?.let { " · $it" } ?: ""),
            onResult = { ok, error ->
                if (ok) {
                    // The result can settle after the user has left the screen, so the toast is
                    // shown only while started.
                    if (visibleNow())
                        Toast.makeText(ctx, "> node added", Toast.LENGTH_SHORT).show()
                } else {
                    val err = error ?: "failed"
                    tvConnectionStatus.text = "NOT CLAIMED · ${err.uppercase()}"
                    tvConnectionStatus.setTextColor(ctx.getColor(R.color.danger))
                }
            },
        ) { account, key -> ClaimNodeCall(code, name).invoke(account, key) }
    }

    // re-fetch the node list, then reload the rows
    private fun refreshNodeList() {
        requireContext()
        val app = requireActivity().application as GarteTixApp
        viewLifecycleOwner.lifecycleScope.launch {
            RefreshNodeListAction(app, this@ServersFragment).run()
        }
    }

    // lifecycle gate for presentation work that can settle while we're off-screen
    internal fun visibleNow(): Boolean =
        activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true

    // the scanner for the claim code an installer printed
    private fun launchClaimScanner() {
        val opts = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("scan the code the installer printed")
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(PortraitCaptureActivity::class.java)
        claimLauncher.launch(opts)
    }

    // reset every link marker and the status line
    private fun clearLinkUi() {
        adapter.setConnecting(null)
        adapter.setConnected(null, null)
        adapter.setFailed(null)
        failedName = null
        updateStatusBadge(null)
    }

    private val statsCb: (TrafficStats) -> Unit = { stats ->
        activity?.runOnUiThread { if (isAdded) adapter.setSpeeds(stats.downBps, stats.upBps) }
    }
    // honor the exact state the manager reports
    private val connStateCb: (WireGuardManager.ConnEvent) -> Unit = { ev ->
        val state = ev.state
        val name = ev.name
        activity?.runOnUiThread {
            if (!isAdded) return@runOnUiThread // fragment detached while the UI handoff was in flight
            when (state) {
                WireGuardManager.ConnState.CONNECTING -> {
                    failedName = null; adapter.setFailed(null)
                    adapter.setConnecting(name, ev.code)
                    tvConnectionStatus.text = "CONNECTING · ${(name ?: "").uppercase()}"
                    tvConnectionStatus.setTextColor(requireContext().getColor(R.color.amber))
                }
                WireGuardManager.ConnState.UP -> {
                    failedName = null; adapter.setFailed(null)
                    adapter.setConnecting(null)
                    adapter.setConnected(name, ev.code, ev.via)
                    updateStatusBadge(name, ev.code)
                    // only surface the always-on suggestion while we're actually on-screen
                    if (visibleNow()) view?.post {
                        if (isAdded && visibleNow()) AlwaysOn.suggestOnce(
                            requireContext(), requireActivity().supportFragmentManager,
                        )
                    }
                }
                WireGuardManager.ConnState.FAILED -> {
                    adapter.setConnecting(null)
                    adapter.setConnected(null, null)
                    // failedName keeps the failure on the status line until a later CONNECTING or
                    // UP clears it.
                    failedName = name; adapter.setFailed(name, ev.code)
                    updateStatusBadge(null)
                    // re-probe the servers after a failure
                    pingAndSort()
                    // The node list is fetched again so a server that disappeared server-side
                    // stops being offered.
                    refreshNodeList()
                }
                WireGuardManager.ConnState.DOWN -> {
                    clearLinkUi()
                    pingAndSort()
                }
            }
            // re-flag reachable (or newly unreachable) subnet exits
            if (isAdded) adapter.setSubnets(
                PrefsUtil.getEnabledSubnets(requireContext()),
                manager().subnetReachable, manager().installedSubnetCodes,
                manager().subnetPending, manager().isConnected,
            )
        }
    }
    // refresh the subnet rows' reachability without a full reload
    private val subnetCb: (Map<String, Boolean>) -> Unit = { r ->
        if (isAdded) adapter.setSubnets(
            PrefsUtil.getEnabledSubnets(requireContext()),
            r, manager().installedSubnetCodes,
            manager().subnetPending, manager().isConnected,
        )
    }

    internal fun loadServers() {
        val ctx = requireContext()
        // Without a saved server list there is nothing to show, and the rows stay as they are.
        val json = PrefsUtil.getServerJson(ctx) ?: return
        try {
            val arr = JSONObject(json).getJSONArray("servers")
            // allServers is replaced only after every entry has parsed, so bad JSON leaves the
            // previous list in place.
            allServers = (0 until arr.length()).map { ServerConfig.fromJson(arr.getJSONObject(it)) }
            // seed from the persisted cache first so a cold open sorts by the
            // last real measurements
            regroup(PingCache.pings)
            val connectedName = manager().connectedServerName
            adapter.setConnected(
                connectedName,
                manager().connectedServerCode,
                manager().connectedVia,
            )
            updateStatusBadge(connectedName)
            pingAndSort()
        } catch (_: Exception) {}
    }

    // Measure latencies and regroup. With a fresh cache only the servers
    // without a number are pinged. The result is discarded and the run
    // retried if a link or connection attempt started mid-measurement.
    private fun pingAndSort() {
        // Because the stamp is read first, a fresh cache limits this run to the servers it has no
        // number for, while a stale one re-measures every server.
        val fresh = PingCache.isFresh // before THIS measurement writes the stamp
        val toPing = if (fresh) allServers.filter { !PingCache.pings.containsKey(it.code) }
                     else allServers
        if (toPing.isEmpty()) return // nothing to measure
        if (tunnelBusy()) return // a link or attempt would skew the numbers
        if (pingJob?.isActive == true) return // one measurement at a time
        // The link serial is captured before the measurement starts. Any change to it while
        // pinging means a link came and went, which spoils the numbers.
        val serial = manager().linkSerial

        pingJob = viewLifecycleOwner.lifecycleScope.launch {
            val bad = Ref.BooleanRef()
            val measured = withContext(Dispatchers.IO) {
                PingMeasureTask(toPing, bad, this@ServersFragment, serial).run()
            }
            if (!isAdded) return@launch
            if (bad.element) {
                // discard and re-enter from a clean slate once idle
                pingJob = null
                // If a link is still busy, no retry is made here; the DOWN and FAILED handlers
                // call pingAndSort again once the tunnel settles.
                if (!tunnelBusy()) pingAndSort()
                return@launch
            }
            // With a fresh cache the new numbers are merged over the cached ones. With a stale
            // cache they replace the whole map, so servers no longer listed drop out. For example,
            // cache {a:40, b:60} is fresh and c is new, so only c is pinged; {c:55} merges into
            // {a:40, b:60, c:55}.
            val pings = if (fresh) PingCache.pings + measured else measured
            PingCache.put(pings) // stamp + survivors + fresh, together
            regroup(pings)
            // The link markers are reapplied after regroup, as loadServers does.
            adapter.setConnected(
                manager().connectedServerName,
                manager().connectedServerCode,
                manager().connectedVia,
            )
        }
    }

    // has a link or a connection attempt begun since we started measuring?
    // An absent app or manager spoils the run too.
    internal fun spoilt(serial: Int): Boolean {
        if (tunnelBusy()) return true
        val wg = (activity?.application as? GarteTixApp)?.wireGuardManager
        return wg?.linkSerial != serial
    }

    // "no number" is MAX so sorting by RTT puts the unmeasured last; a -1
    // timeout reads as no number too
    internal fun rtt(pings: Map<String, Int>, code: String): Int = pings[code]?.takeIf { it >= 0 } ?: Int.MAX_VALUE

    // Within each kind, one row per country (per node for subnets), stood for
    // by its fastest server; the preferred node first, then by latency.
    private fun regroup(pings: Map<String, Int>) {
        val ctx = requireContext()
        val preferred = PrefsUtil.getPreferredNode(ctx)
        val byKind = allServers.groupBy { it.kind }.mapValues { (kind, kindServers) ->
            kindServers
                .groupBy { if (kind == Routing.KIND_SUBNET) it.code else it.countryCode }
                .map { (_, group) -> group.minByOrNull { s -> rtt(pings, s.code) }!! }
                .sortedWith(
                    RttTieBreakComparator(CountryFirstComparator(preferred), this, pings),
                )
        }
        // every group's servers, nearest first
        val members = allServers.groupBy { ServerAdapter.groupKey(it) }
            .mapValues { (_, group) -> group.sortedBy { rtt(pings, it.code) } }
        adapter.setSubnets(
            PrefsUtil.getEnabledSubnets(ctx),
            manager().subnetReachable, manager().installedSubnetCodes,
            manager().subnetPending, manager().isConnected,
        )
        // Only the GARTETIX kind feeds the "fastest" button; an account with none of those
        // leaves it doing nothing.
        servers = byKind[NodeSection.GARTETIX.key] ?: emptyList()
        adapter.setPings(pings)
        adapter.update(byKind, members, PrefsUtil.getExpandedSections(ctx))
    }

    /**
     * The servers of one group (a country for classic exits, a single subnet
     * otherwise), as [Routing.groupFor] picks and orders them by latency.
     */
    private fun groupFor(kind: String, countryCode: String): List<ServerConfig> =
        Routing.groupFor(allServers, kind, countryCode) { rtt(PingCache.pings, it) }

    internal fun updateStatusBadge(connectedName: String?, code: String? = manager().connectedServerCode) {
        tvConnectionStatus.setTextColor(requireContext().getColor(R.color.window_grey))
        val failed = failedName
        // A failure is shown only while no link is up; a live connection wins.
        if (connectedName == null && failed != null) {
            tvConnectionStatus.text = "NOT CONNECTED · ${failed.uppercase()} · SEE ACTIVITY"
            tvConnectionStatus.setTextColor(requireContext().getColor(R.color.danger))
        } else if (connectedName != null) {
            val ms = code?.let { rtt(PingCache.pings, it) }
            // Int.MAX_VALUE means no measurement, so no latency is shown rather than a huge
            // number.
            val msText = if (ms != null && ms != Int.MAX_VALUE) " · ${ms}MS" else ""
            tvConnectionStatus.text = "CONNECTED · ${connectedName.uppercase()}$msText"
        } else {
            tvConnectionStatus.text = "OFFLINE · PICK A NODE"
        }
    }

    // "fastest": take the lowest-latency public server through the normal tap path
    private fun onFastestTapped() {
        // If there are no public servers, nothing happens.
        onServerTapped(servers.minByOrNull { rtt(PingCache.pings, it.code) } ?: return)
    }

    private fun onServerTapped(server: ServerConfig) {
        // connected through this group -> off; everything else routes through connectTo
        val c = manager().connectedServerCode
        // A country row stands for all of that country's servers, so the link counts as "here"
        // when any member is the connected one, not just the tapped representative.
        val linkedHere = c != null && groupFor(server.kind, server.countryCode).any { it.code == c }
        if (manager().isConnected && linkedHere) disconnect()
        else requestVpnPermissionThenConnect(server)
    }

    // tap a node to take it as exit, tap again to leave it
    private fun onNodeTapped(server: ServerConfig) {
        // Node rows are matched on the exact code, unlike country rows.
        if (manager().isConnected && manager().connectedServerCode == server.code) disconnect()
        else requestVpnPermissionThenConnect(server)
    }

    private fun requestVpnPermissionThenConnect(server: ServerConfig) {
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            pendingServer = server
            vpnPermissionLauncher.launch(intent)
        } else {
            connectTo(server)
        }
    }

    private fun hasInternet(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun connectTo(server: ServerConfig) {
        // a manual pick becomes the remembered selection
        val ctx = requireContext()
        // The pick is remembered even when the connect below is not attempted.
        PrefsUtil.setSelectedCode(ctx, server.countryCode)
        PrefsUtil.setSelectedNode(ctx, server.code)
        // no network at all: name the cause instead of attempting the connect
        if (!hasInternet(ctx)) {
            failedName = server.name
            adapter.setConnecting(null)
            adapter.setFailed(server.name, server.code)
            tvConnectionStatus.text = "NOT CONNECTED · NO INTERNET"
            tvConnectionStatus.setTextColor(ctx.getColor(R.color.danger))
            PrefsUtil.appendLog(ctx, "!! no internet connection - ${server.name} not attempted")
            return
        }
        // the failover pool for this pick, ordered by latency
        val backups = Routing.failoverFor(allServers, server) { rtt(PingCache.pings, it) }

        // the first hop for multi-hop routing, if any
        val firstHop = Routing.pickFirstHop(
            allServers, PrefsUtil.getMultiHop(ctx), PrefsUtil.getFirstHop(ctx), server.code,
        ) { code -> rtt(PingCache.pings, code) }

        val app = requireActivity().application as GarteTixApp
        app.appScope.launch {
            // a failed attempt must not propagate and crash the process
            try {
                manager().connect(server, firstHop, backups)
            } catch (_: Exception) { }
        }
    }

    private fun disconnect() {
        val m = manager()
        // appScope, not a fragment scope: navigating away right after tapping
        // Disconnect must not cancel the teardown midway
        val app = requireActivity().application as GarteTixApp
        // The manager is fetched before launching, because requireActivity inside the coroutine
        // would throw if the fragment had detached by the time it runs.
        app.appScope.launch { DisconnectAction(m).run() }
    }

    internal fun manager(): WireGuardManager =
        (requireActivity().application as GarteTixApp).wireGuardManager

    // a link is up or a connection attempt started
    private fun tunnelBusy(): Boolean {
        // an absent app or manager counts as busy
        val wg = (activity?.application as? GarteTixApp)?.wireGuardManager ?: return true
        // Both an up link and an attempt in progress count, since either would skew the pings.
        return wg.isConnected || wg.isAttempting
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseCallbacks()
    }
}
