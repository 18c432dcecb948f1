/*
 * Tests the route map geometry, traffic-driven packet animation, number formatting and the
 * sparkline. Layouts are checked by their numbers and views by what they draw. Drawn renders a
 * view once onto a bitmap-backed Canvas that records every text and circle centre, so no pixels
 * need reading. layout passes fixed measurers of 8 and 6 units per character, which makes label
 * widths and fit checks exact.
 */
package net.gartetix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import net.gartetix.vpn.RouteMapLayout.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** What a view draws: its texts, and the centres of its dots. */
internal class Drawn(v: View) {
    val texts = ArrayList<String>()
    val dots = ArrayList<PointF>()
    init {
        // The bitmap is at least 1×1 because createBitmap refuses zero sizes, which a view without
        // a layout would report.
        v.draw(object : Canvas(Bitmap.createBitmap(maxOf(1, v.width), maxOf(1, v.height), Bitmap.Config.ARGB_8888)) {
            // Each override records the call and then calls super, so the drawing still happens.
            override fun drawText(s: String, x: Float, y: Float, p: Paint) { texts += s; super.drawText(s, x, y, p) }
            override fun drawCircle(x: Float, y: Float, r: Float, p: Paint) { dots += PointF(x, y); super.drawCircle(x, y, r, p) }
        })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatsRulesTest {

    /**
     * The branch's code is its end in lowercase, the key the reachable and latency maps use;
     * hopKey repeats the hop label.
     */
    private fun b(end: String, hop: String? = null, exit: Boolean = false) =
        Routing.RouteBranch(hop = hop, end = end, code = end.lowercase(), exit = exit, hopKey = hop)

    private fun layout(route: List<Routing.RouteBranch>, w: Float = 336f, h: Float = 340f,
                       reachable: Map<String, Boolean> = emptyMap(), latency: Map<String, Int> = emptyMap()) =
        RouteMapLayout.layout(w, h, route, reachable, latency, { it.length * 8f }, { it.length * 6f })!!

    private fun near(a: Double, b: Double) = assertTrue("$a vs $b", abs(a - b) < 1e-6)

    @Test fun exitPointsUpInTheMiddleOfItsBundleAndBundlesShareOneTrunk() {
        val route = listOf(b("DE", "NL", exit = true), b("NAS", "NL"), b("PLEX", "NL"), b("LAB", "FR"), b("PI"))
        val l = layout(route, reachable = mapOf("lab" to false))
        near(l.places[0].angle, -PI / 2)
        // NL bundle: the exit moves to its middle, so NAS and PLEX sit one slot either side of it
        val slot = 2 * PI / (5 + 3)
        near(l.places[1].angle, -PI / 2 - slot)
        near(l.places[2].angle, -PI / 2 + slot)
        // a gap slot after each bundle: NL, FR, then the direct one
        near(l.places[3].angle, -PI / 2 + 3 * slot)
        near(l.places[4].angle, -PI / 2 + 5 * slot)
        // members lists place indexes in angle order, which is why the exit, index 0, sits between
        // 1 and 2.
        assertEquals(listOf("NL" to listOf(1, 0, 2), "FR" to listOf(3)), l.hops.map { it.label to it.members })
        assertEquals(listOf(0, 0, 0, 1, null), l.places.map { it.hop })
        // the FR hop carries only a silent branch
        assertEquals(listOf(true, false), l.hopAlive)
        assertEquals(Status.SILENT, l.places[3].status)
        // every end and label stays on the canvas
        l.places.forEach { p ->
            assertTrue(p.end.x in 2f..334f && p.end.y in 2f..338f)
            assertTrue(p.label.left >= 4f && p.label.right <= 332f && p.label.top >= 2f && p.label.bottom <= 338f)
        }
        assertTrue(l.outer.isNotEmpty() && l.inner.isNotEmpty())
    }

    @Test fun aLoneBranchSitsLowAndAWideBundleGetsATrunkEach() {
        val solo = layout(listOf(b("DE", exit = true)))
        // For h = 340 the lone branch's centre sits at 0.78 × 340 = 265.2.
        assertEquals(340f * 0.78f, solo.c.y, 0.01f)
        near(solo.places[0].angle, -PI / 2)
        assertTrue(solo.outer.isEmpty() && solo.inner.isEmpty())
        // two branches through one hop sit half a turn apart: one trunk each, same label
        val wide = layout(listOf(b("NAS", "NL"), b("PLEX", "NL")))
        assertEquals(listOf("NL" to listOf(0), "NL" to listOf(1)), wide.hops.map { it.label to it.members })
    }

    @Test fun secondLabelLinesNameTheExitLatencyAndSilenceAndGoWhenCrowded() {
        val route = listOf(b("DE", exit = true), b("NAS"), b("CAM"))
        val l = layout(route, reachable = mapOf("nas" to true, "cam" to false), latency = mapOf("de" to 42))
        assertEquals(listOf("EXIT · 42 ms", null, "NO ANSWER"), l.places.map { it.label.meta })
        assertTrue(l.metaShown)
        // an unknown (negative) latency, and a code never measured, leave the exit's line bare
        assertEquals("EXIT", layout(route, latency = mapOf("de" to -1)).places[0].label.meta)
        // a branch missing from the reachability map counts as answering
        assertEquals(Status.ANSWERING, layout(route).places[2].status)
        // too many branches, or too little room: the second lines go
        assertFalse(layout(List(9) { b("N$it") } + b("DE", exit = true), reachable = mapOf("n1" to false)).metaShown)
        val tiny = layout(route, w = 120f, h = 60f, reachable = mapOf("cam" to false), latency = mapOf("de" to 42))
        assertFalse(tiny.metaShown)
        assertNull(tiny.places[0].label.meta)
        // and a tag that does not fit its side is shortened
        assertEquals("HOM.", RouteMapLayout.shorten("HOMELAB", 32f) { it.length * 8f })
    }

    @Test fun packetsSpeedUpWithTrafficWithinTheirBounds() {
        assertEquals(3.2f, RouteMapLayout.periodFor(0), 1e-4f)
        assertEquals(0.9f, RouteMapLayout.periodFor(10_000_000_000), 1e-4f)
        assertTrue(RouteMapLayout.periodFor(2_400_000) < RouteMapLayout.periodFor(180_000))
        assertEquals(1, RouteMapLayout.packetCount(500, 200f))
        assertEquals(3, RouteMapLayout.packetCount(2_400_000, 200f))
        // a short lane holds fewer packets than the traffic asks for
        assertEquals(1, RouteMapLayout.packetCount(2_400_000, 40f))
    }

    @Test fun sizesAndSpeedsTakeTheirUnitAndSpeedSplitsForTheBigNumber() {
        // Worked: 1536 / 1024 = 1.5 KB and 1,610,612,736 / 2^30 = 1.50 GB. GB and TB take two
        // decimals, KB and MB take one, and under 1024 the count stays whole.
        assertEquals(listOf("1023 B", "1.5 KB", "1.0 MB", "1.50 GB", "1.00 TB"),
            listOf(1023L, 1536L, 1L shl 20, 1_610_612_736L, 1L shl 40).map(Formatters::bytes))
        // 2,400,000 / 2^20 ≈ 2.29, which rounds to 2.3, so speeds also step by 1024.
        assertEquals("2.3 MB/s", Formatters.speed(2_400_000))
        assertEquals("1.5" to "KB/s", Formatters.speedParts(1536))
        assertEquals("0" to "B/s", Formatters.speedParts(0))
        // 90,061 s = 25 h 1 min 1 s; hours do not wrap at 24.
        assertEquals("25:01:01", Formatters.duration(90_061))
    }

    @Test fun sparklineKeepsTheLastSixtySamplesScaledToTheirPeak() {
        val s = SparklineView(Host.app).apply { measure(0, 0); layout(0, 0, 600, 200) }
        // the dot marks the latest sample: 10 px from the top at the window's peak, on the baseline at 0
        fun dotY() = Drawn(s).dots.single().y
        s.push(100f); repeat(59) { s.push(50f) }
        // Worked: with the peak at 100, a sample of 50 sits at 190 − 180 × 50/100 = 100.
        assertEquals(100f, dotY(), 0.01f)
        s.push(50f)                      // the 100 falls out of the window
        assertEquals(10f, dotY(), 0.01f)
        s.push(-5f)
        assertEquals(190f, dotY(), 0.01f)
        // load keeps only the last 60 of these 61 values, so the 100 is gone and 50 becomes the
        // peak.
        s.load(listOf(100f) + List(60) { 50f })
        assertEquals(10f, dotY(), 0.01f)
        // a peak under 1 is scaled against 1
        s.load(listOf(0f, 0.5f))
        // 0.5 measured against 1 lands halfway, at 100.
        assertEquals(100f, dotY(), 0.01f)
        s.clear(); s.push(7f)
        // After clear a single sample draws no dot, while the two loaded just before did.
        assertTrue(Drawn(s).dots.isEmpty())
    }
}
