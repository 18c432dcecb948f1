/*
 * Turns per-section maps of group representatives and their member nodes into one flat list of
 * typed rows for a RecyclerView, then paints each row from connection, speed, ping and subnet
 * state pushed in through setter methods. update() supplies the data and rebuild() recomputes the
 * row list; the setters only store state and request a repaint, except setSpeeds, which repaints
 * just the row holding the connected node. Tapping a section header or a country chevron changes
 * openSections or expandedGroup and calls rebuild() directly. Rows whose representative
 * Routing.isSubnet accepts are drawn by bindSubnet with a switch instead of as connectable
 * countries, and every user action leaves through the constructor callbacks.
 */
package net.gartetix.vpn

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import net.gartetix.vpn.model.ServerConfig

/**
 * The flattened node list. Rows: section header -> Fastest (garteTix
 * only) -> country -> child nodes (multi-node countries only) -> add row.
 * Countries are what you connect to; control subnets are switched on or off.
 */
class ServerAdapter(
    private val onConnectCountry: (ServerConfig) -> Unit,
    private val onRemoveNode: (ServerConfig) -> Unit,
    private val onConnectNode: (ServerConfig) -> Unit,
    private val onFastest: () -> Unit,
    private val onToggleSection: (Set<String>) -> Unit,
    private val onAdd: (NodeSection) -> Unit,
    private val onSubnetToggle: (ServerConfig, Boolean) -> Unit = { _, _ -> },
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Keyed by NodeSection.key; each entry holds one representative per group, and its members are
    // looked up in membersByGroup under groupKey of that representative.
    private var countriesBySection: Map<String, List<ServerConfig>> = emptyMap()
    private var membersByGroup: Map<String, List<ServerConfig>> = emptyMap()

    // Only the garteTix section starts open until update() supplies the saved set.
    private var openSections: Set<String> = setOf(NodeSection.GARTETIX.key)
    // Holds the groupKey of the single expanded group, so at most one group shows child rows at a
    // time; update() clears it once that group has one member or fewer.
    private var expandedGroup: String? = null
    // Replaced wholesale by rebuild(); adapter positions index straight into this list.
    private var rows: List<Row> = emptyList()

    // These codes are matched against every member code of a group, so a country row lights up
    // when any of its member nodes is connected, connecting or failed.
    private var connectedName: String? = null
    private var connectedCode: String? = null
    private var connectedVia: String? = null
    private var connectingName: String? = null
    private var connectingCode: String? = null
    private var failedName: String? = null
    private var failedCode: String? = null
    // -1 means no speed sample yet, which bindCountry shows as plain "connected" instead of
    // numbers.
    private var downBps: Long = -1
    private var upBps: Long = -1
    // Keyed by server code; a negative value means the probe got no answer, and a missing key
    // means no probe yet.
    private var pings: Map<String, Int> = emptyMap()
    // subnetsOn is the switch state the user asked for, subnetsInstalled is what the tunnel
    // reports it carries; bindSubnet treats a difference between them during a pending update as
    // settling.
    private var subnetsOn: Set<String> = emptySet()
    private var subnetReachable: Map<String, Boolean> = emptyMap()
    // First time we saw each installed subnet, so a long dead wait can show.
    private val liveSince = HashMap<String, Long>()
    private var subnetsInstalled: Set<String> = emptySet()

    // Whether a subnet change is still being applied to the tunnel, and
    // whether the tunnel is up at all.
    private var subnetPending: Boolean = false
    private var tunnelUp: Boolean = false

    // Each subtype maps to exactly one TYPE_ constant in getItemViewType, and onCreateViewHolder
    // picks the matching holder class.
    private sealed class Row
    private data class SectionRow(val section: NodeSection, val open: Boolean, val count: Int) : Row()
    private object FastestRow : Row()
    private data class CountryRow(val rep: ServerConfig, val count: Int) : Row()
    private data class ChildRow(val server: ServerConfig) : Row()
    // With hasNodes false it is the empty state with its description; with hasNodes true only the
    // trailing add button shows.
    private data class EmptyRow(val section: NodeSection, val hasNodes: Boolean = false) : Row()

    // Goes through the companion function so keys built here match the keys of the members map
    // passed to update().
    private fun groupKey(s: ServerConfig) = Companion.groupKey(s)

    // Example: garteTix open with group DE (3 members, expanded) and group FR (1 member) gives
    // SectionRow(count 4), FastestRow, CountryRow DE, three ChildRows, CountryRow FR, then the add
    // row when addRes is set.
    private fun rebuild() {
        val out = mutableListOf<Row>()
        for (section in NodeSection.values()) {
            val groups = countriesBySection[section.key].orEmpty()
            // Counts member nodes rather than groups, and is computed before the open check so a
            // closed header still shows its count.
            val nodeCount = groups.sumOf { membersByGroup[groupKey(it)]?.size ?: 0 }
            val open = section.key in openSections
            out.add(SectionRow(section, open, nodeCount))
            if (!open) continue
            // Fastest is offered only in the garteTix section.
            if (section == NodeSection.GARTETIX) out.add(FastestRow)
            if (groups.isEmpty()) {
                out.add(EmptyRow(section))
                continue
            }
            for (g in groups) {
                val members = membersByGroup[groupKey(g)] ?: emptyList()
                out.add(CountryRow(g, members.size))
                // A group with a single member never gets child rows, even if expandedGroup names
                // it.
                if (groupKey(g) == expandedGroup && members.size > 1) {
                    members.forEach { out.add(ChildRow(it)) }
                }
            }
            // A section that has nodes still ends with its add button.
            if (section.addRes != null)
                out.add(EmptyRow(section, hasNodes = true))
        }
        rows = out
        /**
         * The whole list is rebuilt without diffing, so every visible row is rebound.
         */
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = when (rows[position]) {
        is SectionRow -> TYPE_SECTION
        is FastestRow -> TYPE_FASTEST
        is CountryRow -> TYPE_COUNTRY
        is ChildRow -> TYPE_CHILD
        is EmptyRow -> TYPE_EMPTY
    }

    override fun getItemCount() = rows.size

    // Any type other than the four listed, which in practice is TYPE_COUNTRY, gets the server row
    // layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_SECTION -> SectionVH(inf.inflate(R.layout.item_section_header, parent, false))
            TYPE_FASTEST -> FastestVH(inf.inflate(R.layout.item_fastest, parent, false))
            TYPE_CHILD -> ChildVH(inf.inflate(R.layout.item_server_child, parent, false))
            TYPE_EMPTY -> EmptyVH(inf.inflate(R.layout.item_section_empty, parent, false))
            else -> CountryVH(inf.inflate(R.layout.item_server, parent, false))
        }
    }

    // The holder casts rely on getItemViewType and onCreateViewHolder agreeing on the type for
    // each row class.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is SectionRow -> bindSection(holder as SectionVH, row)
            is FastestRow -> {
                // While connected, the speeds it picks from date from before the tunnel came up.
                holder.itemView.setOnClickListener { onFastest() }
                // FastestVH keeps no view fields, so the subtitle view is looked up on every bind.
                holder.itemView.findViewById<TextView>(R.id.tvFastestSub).text =
                    if (tunnelUp) "Speeds from before you connected"
                    else "Picks a node for you"
            }
            is CountryRow -> bindCountry(holder as CountryVH, row)
            is ChildRow -> bindChild(holder as ChildVH, row)
            is EmptyRow -> bindEmpty(holder as EmptyVH, row)
        }
    }

    private fun bindSection(vh: SectionVH, row: SectionRow) {
        val ctx = vh.itemView.context
        vh.tvTitle.text = ctx.getString(row.section.titleRes)
        // Open sections get the lighter title, chevron colour and a 90 degree chevron; closed ones
        // stay grey and flat.
        vh.tvTitle.setTextColor(ctx.getColor(if (row.open) R.color.window_grey else R.color.mid_grey))
        // An empty shared section reads SOON instead of 0.
        vh.tvMeta.text = when {
            row.count > 0 -> row.count.toString()
            row.section == NodeSection.SHARED -> ctx.getString(R.string.sec_soon)
            else -> row.count.toString()
        }
        vh.ivChevron.rotation = if (row.open) 90f else 0f
        vh.ivChevron.setColorFilter(
            ctx.getColor(if (row.open) R.color.paper else R.color.mid_grey)
        )
        vh.itemView.setOnClickListener {
            val key = row.section.key
            // The new set is reported to onToggleSection before the local rebuild; a later
            // update() replaces openSections with whatever set the caller then passes.
            openSections = if (key in openSections) openSections - key else openSections + key
            onToggleSection(openSections)
            rebuild()
        }
    }

    private fun bindEmpty(vh: EmptyVH, row: EmptyRow) {
        val ctx = vh.itemView.context
        // Sections without descRes get an empty description.
        vh.tvDesc.text = row.section.descRes?.let { ctx.getString(it) } ?: ""
        vh.tvDesc.visibility = if (row.hasNodes) View.GONE else View.VISIBLE
        val add = row.section.addRes
        if (add != null) {
            vh.btnAdd.visibility = View.VISIBLE
            vh.btnAdd.text = ctx.getString(add)
            vh.btnAdd.setOnClickListener { onAdd(row.section) }
        } else {
            vh.btnAdd.visibility = View.GONE
            vh.btnAdd.setOnClickListener(null)
        }
    }

    /**
     * A control-subnet row. The switch shows whether the subnet is enabled;
     * the status line shows what the tunnel and the reachability probe report.
     */
    private fun bindSubnet(vh: CountryVH, server: ServerConfig) {
        val ctx = vh.itemView.context
        // Switch state, tunnel install state and probe result come from three separate sets passed
        // to setSubnets.
        val on = server.code in subnetsOn
        val live = server.code in subnetsInstalled
        val reach = subnetReachable[server.code]
        vh.ivIcon.setImageResource(R.drawable.ic_px_home)
        vh.ivIcon.setColorFilter(ctx.getColor(if (live) R.color.paper else R.color.mid_grey))
        vh.tvName.text = server.name
        vh.pointOn.visibility = if (live && reach == true) View.VISIBLE else View.INVISIBLE
        // The host this subnet is reached by.
        vh.tvVia.visibility = View.VISIBLE
        vh.tvVia.text = server.nodeIp ?: "no address yet - re-run the installer"
        // A code not in liveSince counts as seen right now, so waited is 0 and the no-answer
        // warning cannot show.
        val since = liveSince[server.code] ?: System.currentTimeMillis()
        val waited = System.currentTimeMillis() - since
        // A pending tunnel update explains a mismatch between switch and tunnel.
        val settling = subnetPending && (on != live)
        // The speed slot doubles as the status line; the first matching case wins.
        val status = when {
            // Example: installed and reachable but the user just switched it off with an update
            // pending gives "updating tunnel…", not "reachable", because settling is checked
            // first.
            settling -> "updating tunnel…" to R.color.amber
            live && reach == true -> "reachable" to R.color.window_grey
            live && waited >= NO_ANSWER_AFTER_MS -> "no answer yet - is the box up?" to R.color.amber
            live && server.via != null -> "connecting via relay - can take a minute" to R.color.amber
            live -> "connecting…" to R.color.amber
            // These two cases are reached only when the subnet is switched on but not installed in
            // the tunnel.
            on && !Routing.subnetUsable(server) -> "no address - re-run the installer" to R.color.danger
            on && tunnelUp -> "not in this tunnel" to R.color.danger
            else -> null
        }
        // A subnet that is off and not installed shows no status line at all.
        vh.tvSpeed.visibility = if (status != null) View.VISIBLE else View.GONE
        vh.tvSpeed.text = status?.first ?: ""
        if (status != null) vh.tvSpeed.setTextColor(ctx.getColor(status.second))
        bindPing(vh.tvPing, pings[server.code], ctx)
        vh.ivChevron.visibility = View.GONE
        vh.ivChevron.setOnClickListener(null)
        vh.swSubnet.visibility = View.VISIBLE
        // Clearing the listener first stops the isChecked assignment on a recycled holder from
        // firing the previous row's listener.
        vh.swSubnet.setOnCheckedChangeListener(null)
        vh.swSubnet.isChecked = on
        vh.swSubnet.setOnCheckedChangeListener { _, checked ->
            // Ignore echo from rebind; only report real user changes.
            if (checked != (server.code in subnetsOn)) onSubnetToggle(server, checked)
        }
        // A tap anywhere on the row flips the switch, which then goes through the checked-change
        // listener above.
        vh.itemView.setOnClickListener { vh.swSubnet.toggle() }
        // A long press removes any subnet row, whereas country and child rows only consume it for
        // the "personal" kind.
        vh.itemView.setOnLongClickListener { onRemoveNode(server); true }
    }

    private fun bindCountry(vh: CountryVH, row: CountryRow) {
        val server = row.rep
        val ctx = vh.itemView.context
        if (Routing.isSubnet(server)) {
            bindSubnet(vh, server)
            return
        }
        // A recycled holder may last have shown a subnet, so its switch is hidden and its listener
        // dropped here.
        vh.swSubnet.visibility = View.GONE
        vh.swSubnet.setOnCheckedChangeListener(null)
        val connected = connectedCode != null && (membersByGroup[groupKey(server)] ?: emptyList()).any { it.code == connectedCode }
        val connecting = inGroup(server, connectingCode)
        val expanded = groupKey(server) == expandedGroup
        val residential = Routing.isResidential(server)
        vh.ivIcon.setImageResource(if (residential) R.drawable.ic_px_home else R.drawable.ic_px_node)
        vh.ivIcon.setColorFilter(ctx.getColor(if (connected) R.color.paper else R.color.mid_grey))
        vh.tvName.text = server.name
        vh.pointOn.visibility = if (connected || connecting) View.VISIBLE else View.INVISIBLE

        // Where the traffic comes out.
        val failed = inGroup(server, failedCode)
        // The connected row uses the exit label from setConnected; other rows format their own via
        // through Routing.countryLabel.
        val via = if (connected) connectedVia else server.via?.let { Routing.countryLabel(it) }
        vh.tvVia.visibility = if (via != null) View.VISIBLE else View.GONE
        vh.tvVia.text = if (via != null) "via $via" else ""

        vh.tvSpeed.visibility = if (connected || connecting || failed) View.VISIBLE else View.GONE
        // Priority is connecting, then connected with speeds, then connected without a sample,
        // then failed; if none holds, the line was already hidden above.
        when {
            connecting -> {
                vh.tvSpeed.text = "connecting…"
                vh.tvSpeed.setTextColor(ctx.getColor(R.color.amber))
            }
            connected && downBps >= 0 -> {
                vh.tvSpeed.text = "↓ ${Formatters.speed(downBps)}   ↑ ${Formatters.speed(upBps)}"
                vh.tvSpeed.setTextColor(ctx.getColor(R.color.window_grey))
            }
            connected -> {
                // No speed sample yet - still say the row is connected
                // instead of leaving it blank.
                vh.tvSpeed.text = "connected"
                vh.tvSpeed.setTextColor(ctx.getColor(R.color.amber))
            }
            failed -> {
                vh.tvSpeed.text = "not connected · see Activity"
                vh.tvSpeed.setTextColor(ctx.getColor(R.color.danger))
            }
        }
        bindPing(vh.tvPing, pings[server.code], ctx)

        // Only groups with more than one member get a working chevron; otherwise it is made
        // INVISIBLE rather than GONE, so it keeps its space.
        if (row.count > 1) {
            vh.ivChevron.visibility = View.VISIBLE
            vh.ivChevron.rotation = if (expanded) 90f else 0f
            vh.ivChevron.setColorFilter(ctx.getColor(if (expanded || connected) R.color.paper else R.color.mid_grey))
            vh.ivChevron.setOnClickListener {
                // Expanding another group replaces expandedGroup, which collapses the one open
                // before.
                expandedGroup = if (expanded) null else groupKey(server)
                rebuild()
            }
        } else {
            vh.ivChevron.visibility = View.INVISIBLE
            vh.ivChevron.setOnClickListener(null)
        }

        vh.itemView.setOnClickListener { onConnectCountry(server) }
        // Returning false leaves the long press unconsumed for anything but "personal" nodes.
        vh.itemView.setOnLongClickListener {
            if (server.kind == "personal") {
                onRemoveNode(server)
                true
            } else false
        }
    }

    /** Updates subnet switch, reachability and tunnel state for the subnet rows. */
    fun setSubnets(
        on: Set<String>,
        reachable: Map<String, Boolean>,
        installed: Set<String>,
        pending: Boolean,
        up: Boolean,
    ) {
        // putIfAbsent keeps the first time each installed code was seen, and retainAll forgets
        // codes no longer installed, so a reinstalled subnet starts its wait from zero.
        val now = System.currentTimeMillis()
        for (code in installed) liveSince.putIfAbsent(code, now)
        liveSince.keys.retainAll(installed)
        // True when any installed code has no confirmed reachable result, whether false or
        // missing.
        val waiting = installed.any { reachable[it] != true }
        // Repaint while any installed subnet waits so the long-wait warning in
        // bindSubnet can appear; otherwise only repaint on a change.
        if (!waiting &&
            on == subnetsOn && reachable == subnetReachable &&
            installed == subnetsInstalled && pending == subnetPending &&
            up == tunnelUp
        ) return
        subnetsOn = on
        subnetReachable = reachable
        subnetsInstalled = installed
        subnetPending = pending
        tunnelUp = up
        // Repaints every row, though only subnet rows and ping colours read these fields.
        notifyDataSetChanged()
    }

    private fun bindChild(vh: ChildVH, row: ChildRow) {
        val s = row.server
        val ctx = vh.itemView.context
        // "personal" nodes keep their own name; other nodes use the label Routing.nodeLabel gives
        // their code.
        vh.tvName.text = if (s.kind == "personal") s.name else nodeLabel(s.code)
        // Unlike country rows, the dot here lights only for the exact connected code.
        vh.pointOn.visibility = if (s.code == connectedCode) View.VISIBLE else View.INVISIBLE
        // Only the tier is shown beside the ping.
        vh.tvTier.text = if (Routing.isResidential(s)) "residential" else ""
        bindPing(vh.tvPing, pings[s.code], ctx)
        vh.itemView.setOnClickListener { onConnectNode(s) }
        vh.itemView.setOnLongClickListener {
            if (s.kind == "personal") {
                onRemoveNode(s)
                true
            } else false
        }
    }

    /**
     * "9ms" for a measured ping, "-" when the probe got no answer, nothing
     * before the first probe.
     */
    private fun bindPing(tv: TextView, ping: Int?, ctx: Context) {
        // For a null ping the text colour is left as the previous bind set it.
        when {
            ping == null -> tv.text = ""
            ping < 0 -> {
                tv.text = "-"
                tv.setTextColor(ctx.getColor(R.color.mid_grey))
            }
            else -> {
                tv.text = "${ping}ms"
                // Fast pings stand out only while the tunnel is down.
                val fast = ping <= 60 && !tunnelUp
                tv.setTextColor(ctx.getColor(if (fast) R.color.window_grey else R.color.mid_grey))
            }
        }
    }

    private fun nodeLabel(code: String) = Routing.nodeLabel(code)

    fun update(
        sections: Map<String, List<ServerConfig>>,
        members: Map<String, List<ServerConfig>>,
        open: Set<String>,
    ) {
        // The maps are kept as given; rebuild() reads them again on every section or chevron tap.
        countriesBySection = sections
        membersByGroup = members
        openSections = open
        // Example: the expanded group drops to one member, or vanishes so its size counts as 0,
        // and expandedGroup is cleared before the rebuild.
        expandedGroup?.let { if ((membersByGroup[it]?.size ?: 0) <= 1) expandedGroup = null }
        rebuild()
    }

    fun setConnected(name: String?, code: String?, via: String? = null) {
        // Speeds are cleared only when the name is null; switching to another node keeps the last
        // sample until setSpeeds sends a new one.
        connectedName = name; connectedCode = code; connectedVia = via
        // Speeds reset on disconnect so stale numbers never show.
        if (name == null) { downBps = -1; upBps = -1 }
        notifyDataSetChanged()
    }
    // False for a null code, so no row matches when nothing is connecting or failed.
    private fun inGroup(rep: ServerConfig, code: String?) =
        code != null && (membersByGroup[groupKey(rep)] ?: emptyList()).any { it.code == code }
    fun setConnecting(name: String?, code: String? = null) { connectingName = name; connectingCode = code; notifyDataSetChanged() }
    /** The row that just failed, so it never reads as merely "off". */
    fun setFailed(name: String?, code: String? = null) { failedName = name; failedCode = code; notifyDataSetChanged() }
    // Repaints only the first country row whose group holds the connected code; if that section is
    // closed no row matches and nothing is repainted.
    fun setSpeeds(down: Long, up: Long) {
        downBps = down; upBps = up
        val idx = rows.indexOfFirst { row ->
            row is CountryRow && (membersByGroup[groupKey(row.rep)] ?: emptyList()).any { it.code == connectedCode }
        }
        if (idx >= 0) notifyItemChanged(idx)
    }

    fun setPings(p: Map<String, Int>) {
        // The map is replaced, not merged, so codes left out lose their ping text on the next
        // bind.
        pings = p
        notifyDataSetChanged()
    }

    /** One tappable section band: chevron, name, count. */
    inner class SectionVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvSectionTitle)
        val tvMeta: TextView = view.findViewById(R.id.tvSectionMeta)
        val ivChevron: ImageView = view.findViewById(R.id.ivSectionChevron)
    }

    inner class FastestVH(view: View) : RecyclerView.ViewHolder(view)

    /** The null state inside a section band, with the add that goes with it. */
    inner class EmptyVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvDesc: TextView = view.findViewById(R.id.tvEmptyDesc)
        val btnAdd: TextView = view.findViewById(R.id.btnEmptyAdd)
    }

    /**
     * A country row: icon, name, where-it-exits line, status or speeds, ping,
     * expand chevron and (for control subnets) a switch.
     */
    inner class CountryVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Subnet and country rows share this holder, so each bind sets visibility and listeners on
         * every view it uses.
         */
        val tvName: TextView = view.findViewById(R.id.tvServerName)
        val tvVia: TextView = view.findViewById(R.id.tvVia)
        val ivIcon: ImageView = view.findViewById(R.id.ivNodeIcon)
        val tvSpeed: TextView = view.findViewById(R.id.tvSpeed)
        val tvPing: TextView = view.findViewById(R.id.tvPing)
        val ivChevron: ImageView = view.findViewById(R.id.ivChevron)
        val pointOn: View = view.findViewById(R.id.pointOn)
        /**
         * Shown only by bindSubnet; bindCountry hides it and clears its listener.
         */
        val swSubnet: SwitchCompat = view.findViewById(R.id.swSubnet)
    }

    /** One member node under the expanded country. */
    inner class ChildVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvChildName)
        val tvTier: TextView = view.findViewById(R.id.tvChildTier)
        val tvPing: TextView = view.findViewById(R.id.tvChildPing)
        val pointOn: View = view.findViewById(R.id.pointOn)
    }

    companion object {
        /**
         * Distinct values that tie getItemViewType to onCreateViewHolder.
         */
        private const val TYPE_SECTION = 0
        private const val TYPE_FASTEST = 1
        private const val TYPE_COUNTRY = 2
        private const val TYPE_CHILD = 3
        private const val TYPE_EMPTY = 4

        /**
         * Example: kind "personal" with countryCode "DE" gives "personal:DE", and a subnet with
         * code "lan1" gives its kind followed by ":lan1", so different kinds in one country stay
         * separate groups and each subnet is its own group.
         */
        fun groupKey(s: ServerConfig) = s.kind + ":" + if (Routing.isSubnet(s)) s.code else s.countryCode
    }
}
