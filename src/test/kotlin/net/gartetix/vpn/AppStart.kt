/*
 * Boots the app as a device would, without asserting anything. It starts the ControlPlane stub,
 * asks the PackageManager for the launch Intent, and builds that activity. If the launcher starts
 * another activity, it follows that one hand-over. Then it prints the landing screen's texts and
 * writes its image. The stub is stopped in finally, even when a step throws.
 */
package net.gartetix.vpn

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (`mvn -q test -Dtest=AppStart`): the stand-ins come up, the manifest's
 * launcher activity starts inside GarteTixApp, and its screen is printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val plane = Host.start()
        try {
            // The launcher class comes from the merged manifest, not from a hard-coded name, so
            // this test follows whichever activity is declared.
            val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<Activity>
            var shown: Activity = Robolectric.buildActivity(cls, launch).setup().get()
            Host.waitFor { true }
            // The launcher hands over (to the welcome pages on a first run): show where it lands.
            org.robolectric.Shadows.shadowOf(shown).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                shown = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
                Host.waitFor { true }
            }
            println("== ${shown.javaClass.simpleName}")
            Host.texts(shown.window.decorView).forEach { println("  $it") }
            println("== drawn to ${Host.png(shown, "start").path}")
        } finally {
            plane.stop()
        }
    }
}
