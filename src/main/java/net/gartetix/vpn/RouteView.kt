/*
 * Renders a route as stacked rows, one per branch, with the start node centred vertically among
 * them. setRoute normalises the branches through Routing.inlineBranches, requests a new layout
 * when the list changes, and starts or stops a looping animator. Each animator frame sets progress
 * and redraws. onDraw turns every branch into a polyline, then draws dots, node icons with labels,
 * and finally the packet on top. One icon Drawable is retinted and repositioned for every node it
 * draws.
 */
package net.gartetix.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Draws the route as dotted lines, one row per branch. Traces "you" at the
 * head, then the route. Single hop: a line from you to the end; multi hop:
 * a trunk runs from you to where routes diverge, then each route branches
 * to its own end. A packet travels outward - down the trunk, then along its
 * branch - while the VPN is up.
 */
class RouteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * True only after setRoute receives isLive together with a non-empty route. It gates the
     * packet and the end-node tint.
     */
    private var live = false
    /**
     * Fraction from 0 to 1 of the longest path that the packet has covered. It is reset to 0 when
     * live turns off.
     */
    private var progress = 0f

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7A7C7C")
        style = Paint.Style.FILL
    }
    private val packetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#EC8C18")
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(13f)
        letterSpacing = 0.06f
        textAlign = Paint.Align.CENTER
        typeface = ResourcesCompat.getFont(context, R.font.ibm_plex_mono)
    }
    /**
     * mutate() keeps the setTint calls in node from changing other users of this drawable
     * resource.
     */
    private val icon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_px_nodes)!!.mutate()

    private val grey = ContextCompat.getColor(context, R.color.mid_grey)
    private val paper = ContextCompat.getColor(context, R.color.paper)

    /**
     * Starts as the same placeholder setRoute falls back to, so onDraw's first() and last() calls
     * always have a row.
     */
    private var branches: List<Routing.RouteBranch> = listOf(Routing.RouteBranch(null, "-"))

    /**
     * One pass takes 2.2 s and repeats until cancelled. Each frame stores the value and
     * invalidates.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200
        interpolator = LinearInterpolator()
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { progress = it.animatedValue as Float; invalidate() }
    }

    fun setRoute(route: List<Routing.RouteBranch>, isLive: Boolean) {
        val next = Routing.inlineBranches(route).ifEmpty {
            listOf(Routing.RouteBranch(null, "-"))
        }
        // An empty route never animates, even if isLive is true.
        val nextLive = isLive && route.isNotEmpty()
        // Only a changed branch list triggers requestLayout, because the row count sets the
        // measured height.
        if (next != branches) {
            branches = next
            requestLayout()
            invalidate()
        }
        // The spoken description uses the raw route, not the inlined branches, and falls back to
        // the placeholder.
        val chain = if (route.isEmpty()) next else route
        contentDescription = "route: you to " +
            chain.joinToString(", ") { b ->
                listOfNotNull(b.viaName ?: b.hop, b.name).joinToString(" then ")
            } +
            if (route.isNotEmpty()) ". Tap for the full route" else ""
        if (nextLive != live) {
            live = nextLive
            // Turning live on restarts the pass from distance 0.
            if (live) {
                animator.currentPlayTime = 0
                animator.start()
            } else {
                animator.cancel()
                progress = 0f
                invalidate()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes the animation cancelled by onDetachedFromWindow if the route is still live.
        if (live && !animator.isStarted) animator.start()
    }

    /**
     * 36dp plus one line of label text, so each row holds an icon and its label.
     */
    private val rowH: Float
        get() = dp(36f) + (textPaint.descent() - textPaint.ascent())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, three branches ask for three rows plus vertical padding. resolveSize lets
        // the parent cap that height.
        val h = (rowH * branches.size + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(h, heightMeasureSpec),
        )
    }

    /**
     * Icon centre sits 17dp below the row top.
     */
    private fun iconY(rowTop: Float) = rowTop + dp(17f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = branches.size
        val top = paddingTop.toFloat()

        // Half the label width, but never less than 11dp, which is half the 22dp icon. This keeps
        // both the label and the icon inside the padding.
        fun halfW(s: String) = maxOf(dp(11f), textPaint.measureText(s) / 2f)
        val youX = paddingLeft + halfW("YOU")
        // The end column is inset by the widest half end label, so every end label fits.
        val endX = width - paddingRight - branches.drop(1)
            .fold(halfW(branches.first().end)) { acc, b -> maxOf(acc, halfW(b.end)) }

        // where the branch rows sit vertically
        val rowYs = (0 until n).map { iconY(top + rowH * it) }
        // Midway between the first and last rows. With one row this is that row's own centre.
        val youY = (rowYs.first() + rowYs.last()) / 2f
        // 21dp is the icon's 11dp half-size plus a 10dp gap.
        val clear = dp(11f) + dp(10f) // to keep clear of icons

        // each branch's path:
        // you -> end, or you -> trunk -> one of N ends
        val splitX = youX + (endX - youX) * 0.22f
        val paths = branches.mapIndexed { i, br ->
            val y = rowYs[i]
            val pts = ArrayList<PointF>()
            val nodes = ArrayList<Boolean>() // is this point a real node icon?
            // The nodes flags mark icon points. Bends are false, so dots are not held clear of
            // them.
            pts += PointF(youX, youY); nodes += true
            var branchX = youX
            if (n > 1) {
                pts += PointF(splitX, youY); nodes += false
                branchX = splitX + dp(44f)
                pts += PointF(branchX, y); nodes += false
            }
            if (br.hop != null) {
                // Appended just before the end point. The hop drawing later reads it as pts[size -
                // 2].
                pts += PointF((branchX + endX) / 2f, y); nodes += true // hop sits midway on the line
            }
            pts += PointF(endX, y); nodes += true
            pts to nodes
        }

        // dotted trail along each path
        paths.forEachIndexed { i, (pts, nodes) ->
            // cumulative length at each vertex
            val at = FloatArray(pts.size)
            // Running path length up to each vertex. The last entry is the whole path length.
            for (k in 1 until pts.size) at[k] = at[k - 1] + seg(pts[k - 1], pts[k])
            // path distance of each real node icon (you, hop, end)
            val nodeAt = pts.indices.filter { nodes[it] }.map { at[it] }
            var d = clear
            // Places dots every 12dp, keeping a clear margin at both ends of the path.
            while (d <= at.last() - clear) {
                // the shared trunk is drawn only once, by the first branch
                val inTrunk = n > 1 && i > 0 && d < at[1]
                // Drops any dot that falls within clear of a hop, end or start icon.
                if (!inTrunk && nodeAt.none { abs(it - d) < clear }) {
                    val p = along(pts, d)
                    canvas.drawCircle(p.x, p.y, dp(1.4f), dotPaint)
                }
                d += dp(12f)
            }
        }

        // YOU
        node(canvas, youX, youY, "YOU", grey)

        // far endpoints + hops
        branches.forEachIndexed { i, br ->
            val pts = paths[i].first
            if (br.hop != null) {
                val hopPos = pts[pts.size - 2]
                node(canvas, hopPos.x, hopPos.y, br.hop, grey)
            }
            // End nodes switch to the paper colour while live.
            node(canvas, endX, rowYs[i], br.end, if (live) paper else grey)
        }

        // travelling packet, one per path
        if (live) {
            val lens = paths.map { length(it.first) }
            // All paths share one distance. A shorter path hides its packet once the distance
            // passes its own end margin.
            val d = lens.max() * progress
            paths.forEachIndexed { i, (pts, _) ->
                if (d < clear || d > lens[i] - clear) return@forEachIndexed
                val p = along(pts, d)
                canvas.drawCircle(p.x, p.y, dp(3.2f), packetPaint)
            }
        }
    }

    private fun node(canvas: Canvas, x: Float, y: Float, label: String, tint: Int) {
        val s = dp(22f).toInt()
        icon.setTint(tint)
        icon.setBounds(
            (x - s / 2f).toInt(), (y - s / 2f).toInt(),
            (x + s / 2f).toInt(), (y + s / 2f).toInt(),
        )
        icon.draw(canvas)
        textPaint.color = tint
        // ascent() is negative, so subtracting it puts the top of the text 4dp below the icon's
        // bottom edge.
        canvas.drawText(label, x, y + s / 2f + dp(4f) - textPaint.ascent(), textPaint)
    }

    private fun seg(a: PointF, b: PointF) = hypot(b.x - a.x, b.y - a.y)

    private fun length(pts: List<PointF>): Float {
        // Sums in a Double, then returns a Float.
        var d = 0.0
        for (i in 0 until pts.size - 1) d += seg(pts[i], pts[i + 1])
        return d.toFloat()
    }

    private fun along(pts: List<PointF>, dist: Float): PointF {
        var left = dist
        for (i in 0 until pts.size - 1) {
            val seg = hypot(pts[i + 1].x - pts[i].x, pts[i + 1].y - pts[i].y)
            if (left <= seg) {
                // A zero-length segment jumps straight to its end point.
                val f = if (seg > 0f) left / seg else 1f
                return PointF(
                    pts[i].x + (pts[i + 1].x - pts[i].x) * f,
                    pts[i].y + (pts[i + 1].y - pts[i].y) * f,
                )
            }
            left -= seg
        }
        // Distances beyond the total length land on the last point.
        return pts.last()
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * scaledDensity makes label size follow the user's font scale.
     */
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity
}
