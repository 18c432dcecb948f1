/*
 * Mirrors stored settings into the panel's views and writes each user change straight back through
 * PrefsUtil, then refreshes the matching summary label. The node pickers list one server per
 * country from the cached server JSON, filtered by Routing, and store the chosen country code
 * rather than a server. refreshFirstHop both shows the first hop and clears a stored residential
 * one, so merely displaying the panel can change preferences. The lateinit views are bound at the
 * start of onViewCreated, before any refresh helper reads them.
 */
package net.gartetix.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import net.gartetix.vpn.model.ServerConfig

/**
 * Settings panel. Multi-hop is opt-in: enabling it reveals a "first hop" row.
 * A residential node is never kept as a first hop.
 */
class SettingsFragment : Fragment() {

    /**
     * Bound in onViewCreated. setHopRowVisible and the refresh helpers read these, so those
     * helpers must not run before binding.
     */
    private lateinit var tvPreferredValue: TextView
    private lateinit var tvFirstHopValue: TextView
    private lateinit var tvSplitValue: TextView
    private lateinit var tvHopPath: TextView
    private lateinit var rowFirstHop: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        view.findViewById<TextView>(R.id.tvScreenTitle).setFontVariationSettings("'wght' 700, 'ROND' 100")

        tvPreferredValue = view.findViewById(R.id.tvPreferredValue)
        tvFirstHopValue = view.findViewById(R.id.tvFirstHopValue)
        tvSplitValue = view.findViewById(R.id.tvSplitValue)
        tvHopPath = view.findViewById(R.id.tvHopPath)
        rowFirstHop = view.findViewById(R.id.rowFirstHop)

        // Preferred exit node.
        view.findViewById<View>(R.id.rowPreferred).setOnClickListener {
            // The callback gets a country code, or null when "None" is picked, which only this
            // picker offers.
            pickNode("Preferred node", PrefsUtil.getPreferredNode(ctx), allowNone = true) { code ->
                PrefsUtil.setPreferredNode(ctx, code)
                refreshPreferred()
            }
        }

        // Multi-hop toggle -> show/hide the first-hop row and its path hint.
        val switchMultiHop = view.findViewById<CheckBox>(R.id.switchMultiHop)
        // The state is set before the listener is attached, so restoring it writes nothing back.
        // For the same reason, the row visibility is applied by hand here.
        switchMultiHop.isChecked = PrefsUtil.getMultiHop(ctx)
        setHopRowVisible(switchMultiHop.isChecked)
        switchMultiHop.setOnCheckedChangeListener { _, checked ->
            PrefsUtil.setMultiHop(ctx, checked)
            setHopRowVisible(checked)
        }

        // First hop, chosen among nodes that can be an entry.
        rowFirstHop.setOnClickListener {
            // With allowNone false there is no "None" entry, so this picker can change a first hop
            // but never clear it.
            pickNode("First hop", PrefsUtil.getFirstHop(ctx), allowNone = false, entryOnly = true) { code ->
                PrefsUtil.setFirstHop(ctx, code)
                refreshFirstHop()
            }
        }

        // Split tunnelling.
        view.findViewById<View>(R.id.rowSplitTunnel).setOnClickListener {
            startActivity(Intent(ctx, AppPickerActivity::class.java))
        }

        // Custom DNS. Blank = the node's own resolver.
        val etDns = view.findViewById<EditText>(R.id.etDns)
        // A null stored value shows as an empty field.
        etDns.setText(PrefsUtil.getCustomDns(ctx) ?: "")
        etDns.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(e: Editable?) {
                // Only edits made while the field has focus are saved, raw and keystroke by
                // keystroke. Changes made without focus only update the hint.
                if (etDns.hasFocus()) PrefsUtil.setCustomDns(ctx, e?.toString().orEmpty())
                showDnsHint(view, e?.toString())
            }
        })
        // The watcher was added after setText, so the initial hint is drawn here.
        showDnsHint(view, etDns.text.toString())

        // Start on boot.
        val switchAutostart = view.findViewById<CheckBox>(R.id.switchAutostart)
        switchAutostart.isChecked = PrefsUtil.getAutostart(ctx)
        switchAutostart.setOnCheckedChangeListener { _, checked -> PrefsUtil.setAutostart(ctx, checked) }

        // System always-on VPN settings.
        view.findViewById<View>(R.id.rowAlwaysOn).setOnClickListener {
            AlwaysOn.openSettings(requireContext())
        }

        // Account sheet: time, key, devices, and logout.
        view.findViewById<View>(R.id.rowAccount).setOnClickListener {
            // The tag lookup stops repeated taps from stacking a second sheet.
            if (childFragmentManager.findFragmentByTag(AccountSheet.TAG) == null) {
                AccountSheet().show(childFragmentManager, AccountSheet.TAG)
            }
        }
        // The row's subtitle shows the support id when there is one.
        val supportId = PrefsUtil.getAccountId(ctx)
        // A support id of zero or below falls back to the generic subtitle.
        view.findViewById<TextView>(R.id.tvAccountValue).text =
            if (supportId > 0) "support id #$supportId. Time, key, devices, log out"
            else "time, key, devices, log out"

        refreshPreferred()
        refreshFirstHop()
    }

    private fun showDnsHint(root: View, raw: String?) {
        // parse splits the input into accepted servers and rejected tokens. The four cases are:
        // both lists empty, only rejected tokens, only servers, or both. For example, one accepted
        // address plus one rejected token takes the last branch and shows both.
        val p = DnsInput.parse(raw)
        root.findViewById<TextView>(R.id.tvDnsHint).text = when {
            p.servers.isEmpty() && p.rejected.isEmpty() -> "Blank uses the node's own resolver"
            p.servers.isEmpty() -> "Not an IP address: ${p.rejected.joinToString(" ")}. Using the node's resolver"
            p.rejected.isEmpty() -> "Using ${p.servers.joinToString(", ")}"
            else -> "Using ${p.servers.joinToString(", ")}. Ignored: ${p.rejected.joinToString(" ")}"
        }
    }

    private fun setHopRowVisible(visible: Boolean) {
        rowFirstHop.visibility = if (visible) View.VISIBLE else View.GONE
        tvHopPath.visibility = if (visible) View.VISIBLE else View.GONE // the path hint mirrors the row
        // Refreshing even when the row is hidden keeps the path text current and still clears a
        // residential hop.
        refreshFirstHop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a count changed in AppPickerActivity shows up on return.
        refreshSplit() // picks up the excluded-app count after returning from AppPickerActivity
    }

    // ── country-deduped server list from the cached config ────────────────────

    private fun servers(entryOnly: Boolean = false): List<ServerConfig> {
        val ctx = requireContext()
        // The entry filter runs before distinctBy, so for each country the first entry-capable
        // server survives even if an earlier one in that country cannot be an entry.
        return Routing.parseServers(PrefsUtil.getServerJson(ctx))
            .filter { !entryOnly || Routing.canBeEntry(it) }
            .distinctBy { it.countryCode }
    }

    private fun pickNode(title: String, current: String?, allowNone: Boolean, entryOnly: Boolean = false, onPick: (String?) -> Unit) {
        val list = servers(entryOnly)
        // With no cached servers the tap does nothing.
        if (list.isEmpty()) return
        val labels = ArrayList<CharSequence>()
        val codes = ArrayList<String?>()
        if (allowNone) { labels.add("None"); codes.add(null) }
        list.forEach { s -> labels.add("${s.countryEmoji()}  ${s.name}"); codes.add(s.countryCode) }
        // indexOf returns -1 for a code missing from the list, and coercing it to 0 preselects the
        // first item. With allowNone and a null current value, indexOf(null) lands on "None" at 0.
        val checked = codes.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { d, which -> onPick(codes[which]); d.dismiss() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun nameForCode(code: String?): String? {
        if (code == null) return null
        // Uses the unfiltered list. A code absent from the cached config returns null, which
        // callers show as "none".
        return servers().firstOrNull { it.countryCode == code }?.name
    }

    private fun refreshPreferred() {
        val ctx = requireContext()
        val name = nameForCode(PrefsUtil.getPreferredNode(ctx))
        tvPreferredValue.text = name ?: "none - tap to choose"
    }

    private fun refreshFirstHop() {
        val ctx = requireContext()
        val code = PrefsUtil.getFirstHop(ctx)
        // The residential check applies to whichever server heads that country in the unfiltered,
        // deduped list.
        val srv = code?.let { c -> servers().firstOrNull { it.countryCode == c } }
        // A residential node can never be a first hop; a stored one is cleared.
        val residential = srv != null && Routing.isResidential(srv)
        // This clears the stored hop as part of refreshing the display, even while multi-hop is
        // off.
        if (srv != null && residential) { PrefsUtil.setFirstHop(ctx, null) }
        // A code missing from the config shows as "none", but the stored value is kept.
        val hop = if (srv != null && !residential) srv.name else null
        tvFirstHopValue.text = hop ?: "none - tap to choose"
        tvHopPath.text = if (hop != null) "path:  you → $hop → your exit node → net"
                         else "path:  pick a first hop above"
    }

    private fun refreshSplit() {
        val ctx = requireContext()
        val n = PrefsUtil.getExcludedApps(ctx).size
        // n is the size of the stored excluded-app collection, so 0 shows the prompt text instead
        // of a count.
        tvSplitValue.text = if (n == 0) "exclude apps from the VPN" else "$n app(s) excluded"
    }
}
