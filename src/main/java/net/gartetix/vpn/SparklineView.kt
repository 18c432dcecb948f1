package net.gartetix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Tiny sparkline: a row of faint dashed horizontal grid lines, then a stroked
 * polyline through the rolling sample window with a dot at the latest point.
 * The caller pushes values and the view owns its buffer. With fewer than 2
 * samples it draws just the grid.
 */
class SparklineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val samples = ArrayDeque<Float>()
    private val maxSamples = 60

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFFFF")
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
    }
    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFFFF")
        style = Paint.Style.FILL
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7A7C7C")
        alpha = 128
        style = Paint.Style.STROKE
        strokeWidth = 1f
        pathEffect = DashPathEffect(floatArrayOf(1f, 5f), 0f)
    }

    init {
        // Draw in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /** Add a sample; the view auto-scales to the visible window's max. */
    fun push(value: Float) {
        // Negative values are clamped to 0 so the line never dips below the baseline.
        samples.addLast(value.coerceAtLeast(0f))
        // Oldest samples drop off first, keeping a rolling window of at most 60.
        while (samples.size > maxSamples) samples.removeFirst()
        invalidate()
    }

    fun clear() { samples.clear(); invalidate() }

    /** Replace the series with the last values of the given list. */
    fun load(values: List<Float>) {
        samples.clear()
        // Keeps only the newest 60 values, clamped the same way as push.
        values.takeLast(maxSamples).forEach { samples.addLast(it.coerceAtLeast(0f)) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = dp(10f)
        val x0 = pad
        val x1 = width - pad
        val y0 = pad                // top = the series' max
        val y1 = height - pad       // bottom = zero (baseline)

        // Faint horizontal grid.
        val gridRows = 3
        // With 3 rows this draws lines at 1/3 and 2/3 of the height, none on the edges.
        for (g in 1 until gridRows) {
            val y = y0 + (y1 - y0) * g / gridRows.toFloat()
            canvas.drawLine(x0, y, x1, y, gridPaint)
        }
        // At least two points are needed; the x step below divides by n - 1.
        if (samples.size < 2) return

        // The max is floored at 1, so an all-zero window doesn't divide by zero. With samples 0.2
        // and 0.5, the peak sits at half height.
        val maxV = (samples.maxOrNull() ?: 1f).coerceAtLeast(1f)
        val n = samples.size
        val path = Path()
        var lastX = x1; var lastY = y1
        samples.forEachIndexed { i, v ->
            val x = x0 + (x1 - x0) * i / (n - 1).toFloat()
            val y = y1 - (y1 - y0) * (v / maxV)   // high values near the top
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            lastX = x; lastY = y
        }
        canvas.drawPath(path, linePaint)
        canvas.drawCircle(lastX, lastY, dp(2.5f), pointPaint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
