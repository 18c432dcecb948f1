package net.gartetix.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Paints a [RouteMapLayout.Layout] and drives the flow.
 *
 * Stateless about networking: it compares before relayout so the layout is only
 * recomputed when the route or the readings actually change. The animation clock
 * only runs while the tunnel is up.
 */
class RouteMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val accent  = ContextCompat.getColor(context, R.color.amber)
    private val paper   = ContextCompat.getColor(context, R.color.paper)
    private val ground  = ContextCompat.getColor(context, R.color.ground)
    private val muted   = ContextCompat.getColor(context, R.color.window_grey)
    private val faint   = ContextCompat.getColor(context, R.color.mid_grey)
    private val hairline   = ContextCompat.getColor(context, R.color.hairline)
    private val hairlineEm = ContextCompat.getColor(context, R.color.hairline_emphasis)

    private val fill   = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Doto at weight 800, fully rounded. Falls back to monospace where the font
     * cannot load.
     */
    private val doto: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = ResourcesCompat.getFont(context, R.font.doto) ?: Typeface.MONOSPACE
        fontVariationSettings = "'wght' 800, 'ROND' 100"
    }
    private val mono = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = ResourcesCompat.getFont(context, R.font.ibm_plex_mono) ?: Typeface.MONOSPACE
    }

    private var layout: RouteMapLayout.Layout? = null
    private var route: List<Routing.RouteBranch> = emptyList()
    private var reachable: Map<String, Boolean> = emptyMap()
    private var latency: Map<String, Int> = emptyMap()
    private var live = false
    private var downBps = 0L
    private var upBps = 0L
    var onSelect: ((Int?) -> Unit)? = null
    var selected: Int? = null
        private set

    /** Seconds on the flow clock. Only the flow animation reads this. */
    private var t = 0f
    private val clock = ValueAnimator.ofFloat(0f, 1f).apply {
        // The clock spans 1,000,000 ms and t is the fraction times 1,000, so t counts elapsed
        // seconds (fraction 0.5 gives t = 500) and wraps to 0 after 1,000 s.
        duration = 1_000_000L; interpolator = LinearInterpolator(); repeatCount = ValueAnimator.INFINITE
        addUpdateListener { t = animatedFraction * 1_000f; invalidate() }
    }
    private var shown = true

    /**
     * Feed a fresh reading. Safe to call every stats tick: nothing is recomputed unless
     * an input the layout depends on actually changed.
     */
    fun setRoute(
        route: List<Routing.RouteBranch>,
        isLive: Boolean,
        reachable: Map<String, Boolean>,
        latency: Map<String, Int>,
        downBps: Long,
        upBps: Long,
    ) {
        // While not live the stored rates are held at zero, whatever values were passed.
        this.downBps = if (isLive) downBps else 0L
        this.upBps = if (isLive) upBps else 0L

        // Collections are compared by equality and the rates are left out, so a tick where only
        // the rates differ never relays out.
        val inputsChanged = route != this.route || reachable != this.reachable || latency != this.latency
        if (inputsChanged) {
            // Keep the selection on the same branch if that branch is still in the route.
            val pinned = selected?.let { this@RouteMapView.route.getOrNull(it)?.code }
            this.route = route; this.reachable = reachable; this.latency = latency
            // If the pinned branch is gone, indexOfFirst gives -1 and the selection becomes null;
            // onSelect is not called for this.
            selected = pinned?.let { code -> route.indexOfFirst { it.code == code }.takeIf { it >= 0 } }
            relayout()
        }
        contentDescription = "route: " + route.joinToString(", ") { b ->
            listOfNotNull(b.viaName, b.name).joinToString(" then ")
        }

        // Rates only pace the packets, so they never force a relayout.
        val on = isLive && route.isNotEmpty()
        if (on != live) {
            live = on
            syncClock()
        }
        invalidate()
    }

    /** Highlight one place, or clear the selection. */
    fun select(i: Int?) {
        selected = i
        invalidate()
    }

    private fun syncClock() {
        // The clock runs only while live, visible and attached. Any one of these turning false
        // cancels it.
        val run = live && shown && isAttachedToWindow
        if (run) {
            // Never restart a clock that is already running.
            if (!clock.isStarted) clock.start()
        } else {
            clock.cancel()
        }
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible); shown = isVisible; syncClock()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); syncClock() }
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); clock.cancel() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh); relayout()
    }

    private fun relayout() {
        val d = resources.displayMetrics.density
        // Text sizes and spacing are reset before measuring because drawing leaves both paints at
        // whatever size was last drawn, such as 10 for the hop pills.
        doto.textSize = fontScale() * 13f; doto.letterSpacing = 0.05f
        mono.textSize = fontScale() * 10f; mono.letterSpacing = 0.06f
        // Font ascent is negative on Android, so it is negated to give a positive height.
        layout = RouteMapLayout.layout(
            w = width / d,
            h = height / d,
            ordered = route,
            reachable = reachable,
            latency = latency,
            tagW = { doto.measureText(it) },
            metaW = { mono.measureText(it) },
            m = RouteMapLayout.Metrics(
                lineH = fontScale() * 13f,
                ascent = -doto.fontMetrics.ascent,
                descent = maxOf(doto.fontMetrics.descent, mono.fontMetrics.descent),
            ),
        )
    }

    private fun fontScale() = resources.configuration.fontScale

    /** Everything is laid out in dp, so drawing scales the canvas to dp rather than px. */
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val l = layout ?: return
        val d = resources.displayMetrics.density
        // Layout coordinates are in dp, so one scale by density maps every draw call to pixels.
        c.save(); c.scale(d, d)

        val sel = selected

        // 2. background constellation
        fill.alpha = 255
        fill.color = hairlineEm; l.outer.forEach { c.drawCircle(it.x, it.y, 0.6f, fill) }
        fill.color = hairline;   l.inner.forEach { c.drawCircle(it.x, it.y, 0.6f, fill) }

        // 3. lane dots; silent lanes keep every other dot, dimmed
        l.laneDots.forEachIndexed { i, dd ->
            val pl = l.places[dd.place]
            // Trunk dots follow whether their hop is alive, and other dots follow their own
            // place's status.
            val silent = if (dd.trunk && pl.hop != null) !l.hopAlive[pl.hop] else pl.status == RouteMapLayout.Status.SILENT
            val highlit = sel != null && (sel == dd.place || (dd.trunk && pl.hop != null && l.places[sel].hop == pl.hop))
            // Every other dot is dropped by list index.
            if (silent && i % 2 == 1) return@forEachIndexed
            fill.color = if (highlit) paper else faint
            // 140/255 is about 55% opacity.
            fill.alpha = if (silent && !highlit) 140 else 255
            val r = dd.r + if (highlit) 0.35f else 0f
            c.drawCircle(dd.p.x, dd.p.y, r, fill)
        }
        fill.alpha = 255

        // 4. origin: a filled disc so nothing from the lanes below shows through
        fill.color = ground; c.drawCircle(l.c.x, l.c.y, RouteMapLayout.YOU_R, fill)
        stroke.color = paper; stroke.strokeWidth = 1.25f; c.drawCircle(l.c.x, l.c.y, RouteMapLayout.YOU_R, stroke)
        text(c, doto, "YOU", 10f, l.c.x, l.c.y + 3.6f, Paint.Align.CENTER, paper)

        // 5. hop pills: the seams between segments
        l.hops.forEachIndexed { k, h ->
            doto.textSize = fontScale() * 10f
            // Pills are at least 26 dp wide, with 7 dp of padding on each side of the label.
            val w = maxOf(26f, doto.measureText(h.label) + 14f)
            val lit = sel != null && l.places[sel].hop == k
            // The pill is 17 dp tall with an 8.5 dp corner radius, which gives fully round ends.
            val box = RectF(h.at.x - w / 2f, h.at.y - 8.5f, h.at.x + w / 2f, h.at.y + 8.5f)
            fill.color = ground; c.drawRoundRect(box, 8.5f, 8.5f, fill)
            stroke.color = if (lit) muted else hairlineEm; stroke.strokeWidth = 1f
            c.drawRoundRect(box, 8.5f, 8.5f, stroke)
            text(c, doto, h.label, 10f, h.at.x, h.at.y + 3.6f, Paint.Align.CENTER, if (lit) paper else muted)
        }

        // 6. place anchors
        l.places.forEach { pl ->
            val dim = dim(sel, pl.index)
            val exit = pl.status == RouteMapLayout.Status.EXIT
            val silent = pl.status == RouteMapLayout.Status.SILENT

            if (exit) {
                // Alpha is set after color because the color int carries its own alpha and would
                // overwrite a dim set earlier.
                fill.color = ground; fill.alpha = dim; c.drawCircle(pl.end.x, pl.end.y, RouteMapLayout.EXIT_HALO, fill)
                stroke.color = accent; stroke.alpha = dim; stroke.strokeWidth = 1f; c.drawCircle(pl.end.x, pl.end.y, RouteMapLayout.EXIT_HALO, stroke)
            }
            if (sel == pl.index) {
                // selection ring drawn before the dot so the core sits on top
                stroke.color = paper; stroke.alpha = 255; stroke.strokeWidth = 1f
                // The ring sits 5 dp outside the core. That is radius 16 for the exit and 9
                // otherwise.
                c.drawCircle(pl.end.x, pl.end.y, (if (exit) RouteMapLayout.EXIT_HALO else RouteMapLayout.NODE_R) + 5f, stroke)
            }
            fill.color = if (exit) accent else if (silent) ground else paper
            fill.alpha = dim
            c.drawCircle(pl.end.x, pl.end.y, if (exit) RouteMapLayout.EXIT_R else RouteMapLayout.NODE_R, fill)
            if (silent) {
                // hollow: the link is down. Same shape, inverted, so it
                // does not take a hue to tell a dead place from a working one.
                stroke.color = faint; stroke.alpha = dim; stroke.strokeWidth = 1f
                c.drawCircle(pl.end.x, pl.end.y, RouteMapLayout.NODE_R, stroke)
            }
            label(c, pl, dim)
        }
        // Alpha is reset so the packet pass that follows draws at full opacity.
        fill.alpha = 255; stroke.alpha = 255

        // 7. flow
        if (live) {
            packets(c, l)
        }

        c.restore()
    }

    /**
     * Unselected places drop to 102/255, about 40%, while something else is selected.
     */
    private fun dim(sel: Int?, i: Int): Int = if (sel == null || sel == i) 255 else 102

    private fun label(c: Canvas, pl: RouteMapLayout.Place, dim: Int) {
        val lb = pl.label
        val align = when (lb.align) { -1 -> Paint.Align.RIGHT; 1 -> Paint.Align.LEFT; else -> Paint.Align.CENTER }
        // silent text stays readable enough to tell you where the link died,
        // but it recedes next to a live place.
        val nameColor = if (pl.status == RouteMapLayout.Status.SILENT) faint else paper
        text(c, doto, lb.tag, 13f, lb.x, lb.baseline, align, nameColor, dim)
        lb.meta?.let { meta ->
            val colour = when (pl.status) {
                RouteMapLayout.Status.EXIT   -> muted
                RouteMapLayout.Status.SILENT -> faint
                else                         -> faint
            }
            // The meta line sits one 13-unit line below the tag, scaled by font size.
            text(c, mono, meta, 10f, lb.x, lb.baseline + fontScale() * 13f, align, colour, dim)
        }
    }

    private fun text(c: Canvas, p: Paint, s: String, size: Float, x: Float, y: Float, align: Paint.Align, color: Int, alpha: Int = 255) {
        p.textSize = fontScale() * size; p.textAlign = align; p.color = color; p.alpha = alpha
        // Both text paints are shared with measuring, so spacing is reapplied on every draw.
        p.letterSpacing = if (p === doto) 0.05f else 0.06f
        c.drawText(s, x, y, p)
    }

    private fun packets(c: Canvas, l: RouteMapLayout.Layout) {
        l.places.forEach { pl ->
            if (pl.status == RouteMapLayout.Status.SILENT) return@forEach
            val exit = pl.status == RouteMapLayout.Status.EXIT
            val line = pl.lane
            // This is the origin disc radius 15 plus a 6 dp gap.
            val from = 21f                         // just clear of the origin disc
            val to = line.length - if (exit) 14f else 13f
            // Span is at least 1 so short lanes never give zero or negative travel. An exit lane
            // 30 dp long has to = 16, and its span is clamped from -5 to 1.
            val span = max(1f, to - from)

            if (exit) {
                // the exit lane carries both directions: downstream inbound, upstream outbound
                packetRun(span, to, from, pl, c, l, downBps, inbound = true,  kind = 0, r = 2.3f, side = RouteMapLayout.RAIL_OFFSET, period = RouteMapLayout.periodFor(downBps))
                // The 1.15 factor keeps the upstream run out of step with the downstream run when
                // both rates are equal.
                packetRun(span, to, from, pl, c, l, upBps,   inbound = false, kind = 1, r = 1.7f, side = -RouteMapLayout.RAIL_OFFSET, period = RouteMapLayout.periodFor(upBps) * 1.15f)
            } else {
                // Non-exit lanes carry a single packet every 3.8 s whatever the traffic.
                packetRun(span, to, from, pl, c, l, 0, inbound = false, kind = 2, r = 1.8f, side = 0f, period = 3.8f)
            }
        }

        // 8. core pulse
        val outer = if (l.inner.isNotEmpty()) l.r1 else l.r * 0.5f
        // The pulse reach is clamped to 6..64 dp. An outer radius of 50 gives 31.
        val maxR = min(64f, max(6f, outer - RouteMapLayout.YOU_R - 4f))
        // One pulse every 2.6 s. Alpha falls from 30% toward 0, so u = 0.5 gives 38.
        val u = (t % 2.6f) / 2.6f
        if (u > 0f) {
            stroke.color = paper; stroke.strokeWidth = 1f; stroke.alpha = ((1f - u) * 0.30f * 255).toInt()
            c.drawCircle(l.c.x, l.c.y, RouteMapLayout.YOU_R + u * maxR, stroke)
            stroke.alpha = 255
        }
    }

    private fun packetRun(
        span: Float, to: Float, from: Float, pl: RouteMapLayout.Place, c: Canvas, l: RouteMapLayout.Layout,
        bps: Long, inbound: Boolean, kind: Int, r: Float, side: Float, period: Float,
    ) {
        // Exit lanes show no packets below 200 bps. Kind 2 ignores bps and always draws.
        if (bps < 200 && kind != 2) return
        val total = if (kind == 2) 1 else RouteMapLayout.packetCount(bps, span)
        repeat(total) { i ->
            val phase = (i.toFloat() / total) + if (kind == 1) 0.5f / total else 0f
            val z = (t / period + phase) % 1f
            val d = if (inbound) to - z * span else from + z * span
            // The packet grows over the first seventh of its run and shrinks over the last
            // seventh. At z = 0.05 the envelope is 0.35.
            val env = minOf(1f, min(z, 1f - z) * 7f)
            val at = pl.lane.point(d, side)
            val h = pl.hop?.let { l.hops[it].at }
            // Packets inside a 34 by 20 dp box around the hop pill are skipped, so they never draw
            // over its label.
            if (h != null && abs(at.x - h.x) < 17f && abs(at.y - h.y) < 10f) return@repeat
            val rr = r * env
            if (rr <= 0.05f) return@repeat
            if (kind == 1) {
                // egress: hollow ring, reads as "leaving" vs the dot "arriving"
                fill.color = ground; c.drawCircle(at.x, at.y, rr, fill)
                stroke.color = paper; stroke.strokeWidth = 1f; c.drawCircle(at.x, at.y, rr, stroke)
            } else {
                fill.color = if (kind == 0) accent else paper
                c.drawCircle(at.x, at.y, rr, fill)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning true on DOWN is what delivers the later UP to this view.
        if (e.action == MotionEvent.ACTION_DOWN) return true   // must claim the gesture to get UP
        if (e.action != MotionEvent.ACTION_UP) return super.onTouchEvent(e)
        val l = layout ?: return true

        // touch targets stay generous even though the ring is tiny
        val d = resources.displayMetrics.density
        val x = e.x / d; val y = e.y / d
        // Only a place within 18 dp of the touch counts as a hit.
        val hit = l.places.minByOrNull { hypot(it.end.x - x, it.end.y - y) }
            ?.takeIf { hypot(it.end.x - x, it.end.y - y) < 18f }   // touch target stays ~36dp
        // Tapping the selected place again, or empty space, clears the selection.
        val next = if (hit != null && hit.index != selected) hit.index else null
        selected = next
        invalidate()
        onSelect?.invoke(next)
        performClick()
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
