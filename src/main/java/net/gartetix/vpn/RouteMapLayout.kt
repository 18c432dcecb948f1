package net.gartetix.vpn

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Radial route map: YOU at center, every branch a line out.
 *
 * Branches that share a first forwarder leave the center together as one
 * trunk and split out again towards their endpoints. Branches without a
 * forwarder run straight from the center.
 *
 * Everything here is pure geometry in dp, so the layout can be computed and
 * tested without a canvas.
 */
object RouteMapLayout {

    /** How a branch's endpoint reads: the exit, answering, or silent. */
    enum class Status { EXIT, ANSWERING, SILENT }

    /** Node radii: YOU at the center and plain nodes. */
    const val YOU_R = 15f
    const val NODE_R = 4f

    /** Radius of an exit node. */
    const val EXIT_R = 6f

    /** Spacing of dots along a lane. */
    const val LANE_PITCH = 6.5f

    /** Exit lanes carry a pair of rails, offset either side of the lane and
     *  spaced at their own pitch. */
    const val RAIL_OFFSET = 1.7f
    const val RAIL_PITCH = 5f

    /** Spacing of the points on an orbit ring. */
    const val ORBIT_PITCH = 5f

    /** Clearance around an exit node. */
    const val EXIT_HALO = EXIT_R + 5f

    /** Most branches for which the second label line is shown. */
    const val META_MAX = 8

    /** Text metrics used to place labels. */
    data class Metrics(
        val lineH: Float = 13f,
        val ascent: Float = 11f,
        val descent: Float = 3f,
    )

    class Label(
        /** Anchor x: left edge, right edge, or center, by [align]. */
        val x: Float,
        /** Baseline of the first line; second line sits [Metrics.lineH] under. */
        val baseline: Float,
        val align: Int,
        val tag: String,
        val meta: String?,
        /** Drawn bounds of the label text. */
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    /** One placed branch. */
    class Place(
        val index: Int,
        val branch: Routing.RouteBranch,
        /** Bearing in radians; -PI/2 points up. */
        val angle: Double,
        val end: Pt,
        /** Index of the hop this branch leaves YOU through, null = direct. */
        val hop: Int?,
        val lane: Lane,
        /** Where the shared trunk ends and this branch's own reach starts. */
        val trunkLen: Float,
        val status: Status,
        val label: Label,
    )

    /** One shared trunk: a bundle of branches leaving YOU together. */
    class Hop(val label: String, val at: Pt, val angle: Double, val members: List<Int>)

    data class Pt(val x: Float, val y: Float)

    /** A polyline with cumulative arc lengths, so dots can be placed at a
     *  constant pitch along it. */
    class Lane(val pts: List<Pt>) {
        val at: FloatArray
        init {
            at = FloatArray(pts.size)
            for (i in 1 until pts.size) {
                at[i] = at[i - 1] + hypot(
                    (pts[i].x - pts[i - 1].x).toDouble(),
                    (pts[i].y - pts[i - 1].y).toDouble(),
                ).toFloat()
            }
        }
        /**
         * at[0] is 0, so length is the total arc length. A Lane needs at least one point.
         */
        val length: Float get() = at[at.size - 1]

        /** Point at arc-length [d] from the center end, moved [side] along
         *  the lane's normal. */
        fun point(d: Float, side: Float = 0f): Pt {
            val x = d.coerceIn(0f, length)
            var i = 1
            // The scan never passes the last segment, so any d beyond the length lands on it.
            while (i < at.size - 1 && at[i] < x) i++
            val a = pts[i - 1]; val b = pts[i]
            val span = at[i] - at[i - 1]
            // A zero-length segment divides by 1 instead of 0, so no NaN reaches the point.
            val seg = span.let { if (it > 0f) it else 1f }
            val t = (x - at[i - 1]) / seg
            val dx = b.x - a.x; val dy = b.y - a.y
            // This is the segment direction turned a quarter turn, scaled to unit length. Heading
            // right, a positive side moves down the screen, because y grows downward.
            val nx = -dy / seg; val ny = dx / seg
            return Pt(a.x + dx * t + nx * side, a.y + dy * t + ny * side)
        }
    }

    class LaneDot(val p: Pt, val place: Int, val trunk: Boolean, val r: Float)

    class Layout(
        val c: Pt,
        val r: Float,
        /** Where the shared trunks end and the distinct branches begin. */
        val r1: Float,
        val hops: List<Hop>,
        /** Whether each hop still carries a branch that is not silent. */
        val hopAlive: List<Boolean>,
        val places: List<Place>,
        val laneDots: List<LaneDot>,
        val metaShown: Boolean,
        /** Ring points at the endpoint radius; empty when not shown. */
        val outer: List<Pt>,
        /** Ring points where the shared trunks end; empty when not shown. */
        val inner: List<Pt>,
    )

    /** Grouping key for the branch's first forwarder; null when it leaves
     *  YOU directly. */
    fun hopId(b: Routing.RouteBranch): String? = if (b.hop == null) null else b.hopKey ?: b.hop

    fun statusOf(b: Routing.RouteBranch, reachable: Map<String, Boolean>): Status {
        val code = b.code
        return when {
            b.exit -> Status.EXIT
            // A code missing from reachable counts as answering, and an exit is never shown
            // silent.
            code != null && reachable[code] == false -> Status.SILENT
            else -> Status.ANSWERING
        }
    }

    fun layout(
        w: Float,
        h: Float,
        ordered: List<Routing.RouteBranch>,
        reachable: Map<String, Boolean>,
        latency: Map<String, Int>,
        tagW: (String) -> Float,
        metaW: (String) -> Float,
        m: Metrics = Metrics(),
    ): Layout? {
        val n = ordered.size
        if (w <= 0f || h <= 0f || n == 0) return null
        val status = ordered.map { b -> statusOf(b, reachable) }
        val hasHop = ordered.any { it.hop != null }
        var metaShown = n <= META_MAX

        /** A single branch sits low, at 78% of the height. */
        val solo = n == 1
        val c = Pt(w / 2f, if (solo) h * 0.78f else h / 2f)
        /** Group branches by hop, in order of first appearance. */
        val groups = ArrayList<MutableList<Int>>()
        run {
            val keyOf = HashMap<String, Int>()
            for ((i, b) in ordered.withIndex()) {
                // All direct branches share one group. The NUL prefix keeps its key apart from
                // printable hop keys.
                val key = hopId(b) ?: "\u0000direct"
                val gi = keyOf.getOrPut(key) { groups.add(mutableListOf()); groups.size - 1 }
                groups[gi].add(i)
            }
            /** The exit in the first group moves to the middle of that group. */
            val leader = groups[0].indexOfFirst { ordered[it].exit }
            if (leader >= 0) {
                val exitIndex = groups[0].removeAt(leader)
                // In a group of 5, the exit is reinserted at index 2 of the remaining 4.
                groups[0].add(groups[0].size / 2, exitIndex)
            }
        }
        // With more than one group, an empty slot follows each group, including the last one, so
        // that bundles are kept apart all the way round. For groups of 3 and 2 this gives slots =
        // 7 and slotOf = 0,1,2,4,5.
        val gaps = if (groups.size > 1) groups.size else 0
        val slots = n + gaps
        val slotOf = IntArray(n)
        run {
            var s = 0
            for (g in groups) {
                for (i in g) { slotOf[i] = s; s++ }
                if (gaps > 0) s++
            }
        }

        /** The exit (or a lone branch) points straight up; otherwise the
         *  slots are offset by half a slot. */
        val exitAt = ordered.indexOfFirst { it.exit }
        val shift = when {
            exitAt >= 0 -> slotOf[exitAt].toDouble()
            solo -> slotOf[0].toDouble()
            else -> -0.5
        }
        // Slot s sits at -PI/2 + (s - shift) turns of 1/slots. With 4 slots and no exit, shift =
        // -0.5 gives -45°, 45°, 135° and 225°, which is symmetric about the vertical.
        fun angleOf(i: Int) = -PI / 2 + (slotOf[i] - shift) * PI * 2 / max(1, slots)

        /** Second label line per branch, or null. */
        var meta: List<String?> = ordered.indices.map { i ->
            if (!metaShown) null else {
                val b = ordered[i]
                val code = b.code
                // Negative latencies count as unknown.
                val ms = if (code == null) null else latency[code]?.takeIf { it >= 0 }
                metaOf(b, status[i], ms)
            }
        }
        fun fitsAt(rr: Float): Boolean {
            for (i in ordered.indices) {
                val a = angleOf(i)
                val end = polar(c, rr, a)
                val halo = if (ordered[i].exit) EXIT_HALO else NODE_R
                val lb = labelAt(ordered, i, end, a, meta, h, tagW, metaW, m)
                if (end.x - halo < 2 || end.x + halo > w - 2 ||
                    end.y - halo < 2 || end.y + halo > h - 2) return false
                // Nodes keep a 2dp margin. Labels keep 4dp at the sides and 2dp at the top and
                // bottom.
                if (lb.left < 4 || lb.right > w - 4 || lb.top < 2 || lb.bottom > h - 2) return false
            }
            return true
        }
        /** Horizontal room for node i's label on its side of the canvas. */
        fun roomFor(i: Int, end: Pt): Float {
            val lb = labelAt(ordered, i, end, angleOf(i), meta, h, tagW, metaW, m)
            return when (lb.align) {
                -1 -> lb.x - 4
                // A centered label gets twice its distance to the nearer edge.
                1 -> w - 4 - lb.x
                else -> 2f * min(lb.x - 4, w - 4 - lb.x)
            }
        }

        // For a solo branch, room is kept above the node for two label lines plus 26dp. With lineH
        // 13 this gives r = 0.78h - 52. Otherwise r starts at no more than 150 and shrinks 1dp per
        // try.
        var r = if (solo) c.y - (m.lineH * 2f + 18f + 8) else min(150f, min(w, h) / 2f)
        while (r > 12f && !fitsAt(r)) r -= 1f
        if (!fitsAt(r) && meta.any { it != null }) {
            /** Nothing fits with two lines: drop the second lines and retry. */
            metaShown = false
            meta = ordered.indices.map { null }
            r = if (solo) c.y - (m.lineH + 18f + 8) else min(150f, min(w, h) / 2f)
            while (r > 12f && !fitsAt(r)) r -= 1f
        }
        // The radius never drops below 12, even when nothing fits.
        r = max(12f, r)
        /** Radius where the shared trunks end. */
        val r1 = r * 0.58f

        val hops = ArrayList<Hop>()
        for (g in groups) {
            // The direct group has no hop and gets no Hop, so hopFor has no entry for its members.
            val hop = ordered[g[0]].hop ?: continue
            val span = (g.size - 1) * PI * 2 / max(1, slots)
            // The span counts member slots only. With 2 members and slots = 2 the span is PI,
            // which is wider than 120°, so each member gets its own Hop under the same label.
            if (g.size in 2..3 && span > PI * 2 / 3) {
                /** A small bundle spread this wide gets one trunk per member. */
                for (i in g) {
                    val at = polar(c, r1, angleOf(i))
                    hops.add(Hop(hop, at, angleOf(i), listOf(i)))
                }
                continue
            }
            var sx = 0.0; var sy = 0.0
            for (i in g) sx += cos(angleOf(i))
            for (i in g) sy += sin(angleOf(i))
            /** The trunk follows the members' mean bearing; when they cancel
             *  out it points at the exit member, or else the first one. */
            val exitMember = g.firstOrNull { ordered[it].exit }
            val lead = exitMember ?: g[0]
            // A mean vector shorter than a quarter per member means the bearings nearly cancel,
            // and atan2 of it would point somewhere arbitrary.
            val angle = if (hypot(sx, sy) < g.size * 0.25)
                angleOf(lead) else atan2(sy, sx)
            val at = polar(c, r1, angle)
            hops.add(Hop(hop, at, angle, g.toList()))
        }
        val hopFor = HashMap<Int, Int>()
        for ((k, hp) in hops.withIndex()) for (i in hp.members) hopFor[i] = k
        val hopAlive = hops.map { hp -> hp.members.any { status[it] != Status.SILENT } }

        val places = ordered.indices.map { i ->
            val a = angleOf(i)
            val end = polar(c, r, a)
            val k = hopFor[i]
            var trunkLen = 0f
            val pts: List<Pt>
            if (k == null) {
                // Both control points lie on the branch's own ray, so the lane is a straight line
                // of 15 points.
                pts = cubic(c, polar(c, r * 0.33f, a), polar(c, r * 0.66f, a), end, 14)
            } else {
                val hp = hops[k]
                val trunk = cubic(c, polar(c, r1 * 0.33f, hp.angle),
                    polar(c, r1 * 0.66f, hp.angle), hp.at, 10)
                // The arc's control points sit 45% of the ring gap in from each end, bent 30% and
                // 70% of the way from the trunk bearing to the branch's own.
                val reach = (r - r1) * 0.45f
                val arc = cubic(hp.at, polar(c, r1 + reach, lerpAngle(hp.angle, a, 0.3)),
                    polar(c, r - reach, lerpAngle(hp.angle, a, 0.7)), end, 24)
                // The arc starts at hp.at, which is the trunk's last point. Dropping it avoids a
                // zero-length segment at the junction.
                pts = trunk + arc.drop(1)
                // This is measured on the trunk polyline, so it compares directly with arc lengths
                // along the full lane.
                trunkLen = Lane(trunk).length
            }
            Place(i, ordered[i], a, end, k, Lane(pts), trunkLen, status[i],
                labelAt(ordered, i, end, a, meta, h, tagW, metaW, m, max(8f, roomFor(i, end)), true))
        }

        /** Branches of hops with more than six members get smaller dots off
         *  the trunk. */
        val crowded = hops.indices.filter { hops[it].members.size > 6 }.toSet()
        val trunkDone = HashSet<Int>()
        val laneDots = ArrayList<LaneDot>()
        for (p in places) {
            val exit = p.status == Status.EXIT
            val pitch = if (exit) RAIL_PITCH else LANE_PITCH
            val from = 20f
            // Dots run from 20dp out, clear of YOU's radius of 15, to 15dp short of an exit or
            // 10dp short of a plain node.
            val to = p.lane.length - if (exit) 15f else 10f
            val hop = p.hop
            var d = from
            while (d <= to) {
                val pt = p.lane.point(d)
                // The 1dp tolerance counts a dot right at the junction as part of the branch, not
                // the trunk.
                val onTrunk = hop != null && d < p.trunkLen - 1
                val nearHop = hop != null &&
                    hypot((pt.x - hops[hop].at.x).toDouble(),
                          (pt.y - hops[hop].at.y).toDouble()).toFloat() < EXIT_HALO
                /** No dot sits on the trunk junction, and a shared trunk only
                 *  gets dots from the first non-exit branch through it. */
                val doneTrunk = onTrunk && !exit && trunkDone.contains(hop)
                if (!nearHop && !doneTrunk) {
                    if (exit) {
                        /** Exits draw two rails, one on either side of the lane. */
                        laneDots.add(LaneDot(p.lane.point(d, RAIL_OFFSET), p.index, onTrunk, 1.05f))
                        laneDots.add(LaneDot(p.lane.point(d, -RAIL_OFFSET), p.index, onTrunk, 1.05f))
                    } else {
                        val crowd = hop in crowded && !onTrunk
                        laneDots.add(LaneDot(pt, p.index, onTrunk,
                            if (crowd) 0.9f else 1.15f))
                    }
                }
                d += pitch
            }
            if (hop != null && !exit) trunkDone.add(hop)
        }

        /** The outer ring shows with more than two branches or any hop; the
         *  inner ring only with hops. Neither for a single branch. */
        val showOuter = !solo && (n > 2 || hasHop)
        return Layout(
            c, r, r1, hops, hopAlive, places, laneDots, metaShown,
            if (showOuter) orbit(c, r) else emptyList(),
            if (hasHop && !solo) orbit(c, r1) else emptyList(),
        )
    }

    private fun polar(c: Pt, r: Float, a: Double) = Pt(c.x + (r * cos(a)).toFloat(), c.y + (r * sin(a)).toFloat())

    private fun lerpAngle(a: Double, b: Double, t: Double): Double {
        var d = b - a
        // This normalises the difference into [-PI, PI] so the blend turns the short way. From
        // 170° to -170°, d becomes 20°, not -340°.
        while (d > PI) d -= PI * 2
        while (d < -PI) d += PI * 2
        return a + d * t
    }

    /**
     * This returns steps + 1 points, with both ends exactly on p0 and p3.
     */
    private fun cubic(p0: Pt, p1: Pt, p2: Pt, p3: Pt, steps: Int): List<Pt> = (0..steps).map { i ->
        val t = i.toFloat() / steps; val u = 1 - t
        val b0 = u * u * u; val b1 = 3 * u * u * t; val b2 = 3 * u * t * t; val b3 = t * t * t
        Pt(b0 * p0.x + b1 * p1.x + b2 * p2.x + b3 * p3.x,
           b0 * p0.y + b1 * p1.y + b2 * p2.y + b3 * p3.y)
    }

    private fun labelAt(
        ordered: List<Routing.RouteBranch>,
        i: Int,
        end: Pt,
        a: Double,
        meta: List<String?>,
        h: Float,
        tagW: (String) -> Float,
        metaW: (String) -> Float,
        m: Metrics,
        /** Width to shorten the texts into; MAX = no limit. */
        room: Float = Float.MAX_VALUE,
        /** Keep the label vertically inside the canvas. */
        clamp: Boolean = false,
    ): Label {
        val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
        /** Exits stand off further than plain nodes. */
        val gap = (if (ordered[i].exit) EXIT_HALO else NODE_R) + 7
        val ax = end.x + ca * gap
        val ay = end.y + sa * gap
        /** Align by the side the label sits on; near-vertical bearings center. */
        val align = when {
            ca > 0.3f -> 1
            ca < -0.3f -> -1
            else -> 0
        }
        val lines = if (meta[i] != null) 2 else 1
        val block = (lines - 1) * m.lineH + m.ascent + m.descent
        /** Baseline above the anchor for upward bearings, below it for
         *  downward ones, around it otherwise. */
        var baseline = when {
            sa < -0.3f -> ay - m.lineH * lines + 5
            sa > 0.3f -> 10 + ay
            else -> ay - m.lineH * lines / 2 + 10
        }
        // The max keeps the lower bound no greater than the upper one when the canvas is shorter
        // than the block; coerceIn throws otherwise.
        if (clamp) baseline = baseline.coerceIn(m.ascent + 2, max(2 + m.ascent, h - 2 - block + m.ascent))
        val tag = shorten(ordered[i].end, room, tagW)
        val mt = meta[i]?.let { shorten(it, room, metaW) }
        val lw = max(tagW(tag), if (mt != null) metaW(mt) else 0f)
        val left = when (align) {
            -1 -> ax - lw
            0 -> ax - lw / 2
            else -> ax
        }
        return Label(ax, baseline, align, tag, mt, left, baseline - m.ascent, left + lw,
            (lines - 1) * m.lineH + baseline + m.descent)
    }

    private fun orbit(c: Pt, r: Float): List<Pt> {
        // At least 12 points are used. For r = 150 that is round(942.5 / 5) = 188 points.
        val n = max(12, ((r * PI * 2) / ORBIT_PITCH).roundToInt())
        return (0 until n).map { k -> polar(c, r, PI * 2 * k / n) }
    }

    /** Ellipsize to [room] px, measuring with [width]. */
    fun shorten(s: String, room: Float, width: (String) -> Float): String {
        if (width(s) <= room) return s
        var k = s.length - 1
        // The result keeps at least one character before the "." even if it is still too wide.
        while (k > 1 && width(s.take(k) + ".") > room) k--
        return s.take(k) + "."
    }

    /** Dot period for the carried load: shorter with more traffic, from
     *  3.2 down to 0.9. */
    fun periodFor(bps: Long): Float =
        max(0.9f, 3.2f - log10(max(1L, bps).toDouble()).toFloat() * 0.32f)

    /** Dots per lane: one per decade of kB/s, limited by the lane span,
     *  between one and three. */
    fun packetCount(bps: Long, span: Float): Int =
        max(1, min(3, min(floor(span / 26).toInt(), floor(log10(bps / 1000.0)).toInt() + 1)))

    fun metaOf(b: Routing.RouteBranch, status: Status, latencyMs: Int?): String? = when (status) {
        Status.ANSWERING -> null
        Status.SILENT -> "NO ANSWER"
        // An exit reads "EXIT" alone when latency is unknown, or "EXIT · 42 ms" when it is known.
        Status.EXIT -> listOfNotNull("EXIT", latencyMs?.let { "$it ms" }).joinToString(" \u00b7 ")
    }
}
