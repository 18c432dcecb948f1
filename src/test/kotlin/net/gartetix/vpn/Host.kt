/*
 * Gives the tests one shared way into the running app. start installs KeyStoreStub, clears
 * PrefsUtil's static secureInstance and starts a ControlPlane. waitFor pumps the main looper while
 * background work finishes. texts reads what is on screen, and png renders a view tree to a file
 * under target/.
 */
package net.gartetix.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import net.gartetix.vpn.stub.ControlPlane
import net.gartetix.vpn.stub.KeyStoreStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app runs against here, and the few moves a test makes as the host would. */
object Host {

    /** Installs the key-store stand-in, forgets PrefsUtil's cached store and starts the control plane. */
    fun start(): ControlPlane {
        KeyStoreStub.install()
        // secureInstance is static, so it is set on a null receiver. Clearing it after the install
        // makes the next PrefsUtil call build its store against the key store just installed, not
        // one kept from an earlier test.
        PrefsUtil::class.java.getDeclaredField("secureInstance").apply { isAccessible = true }.set(null, null)
        return ControlPlane().start()
    }

    /**
     * The cast throws ClassCastException if the test's application is any other class.
     */
    val app: GarteTixApp get() = RuntimeEnvironment.getApplication() as GarteTixApp

    /** Runs the main looper until [done] holds, while the app's IO threads work. */
    fun waitFor(ms: Long = 15_000, done: () -> Boolean) {
        // The deadline is fixed once. Because done is checked before the deadline, a condition
        // that already holds returns even with ms = 0, and waitFor { true } idles the main looper
        // exactly once.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException("timed out") on the first check past the deadline,
            // after one last idle and test.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Every visible text on the screen, in layout order. */
    fun texts(v: View): List<String> = when {
        // A hidden or gone group hides its whole subtree. Children are walked depth first in index
        // order.
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Blank text is dropped, so a TextView holding "  " adds nothing.
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    /** Draws the activity's window to a PNG (needs @GraphicsMode(NATIVE)). */
    fun png(a: Activity, name: String): File = png(a.window.decorView, name, 2280)

    /** Draws [root] 1080 px wide, [h] px high or as high as it lays out. */
    fun png(root: View, name: String, h: Int? = null): File {
        val w = 1080
        // The width is always exactly 1080. The height is exact when h is given, otherwise
        // UNSPECIFIED, so the root reports its natural height.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), h?.let {
            View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.EXACTLY) } ?: View.MeasureSpec.UNSPECIFIED)
        root.layout(0, 0, w, root.measuredHeight)
        val bmp = Bitmap.createBitmap(w, root.measuredHeight, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bmp))
        // The path is relative to the working directory, and a second draw under the same name
        // overwrites the file.
        return File("target/$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
