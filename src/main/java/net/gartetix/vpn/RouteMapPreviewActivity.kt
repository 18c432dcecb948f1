package net.gartetix.vpn

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Preview host for the route-map dialog: extra "s" picks a RouteMapDialog demo key,
 *  unknown or missing keys fall back to "busy". */
class RouteMapPreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation. After recreation the fragment manager restores the dialog, so
        // showing it again would add a second copy.
        if (savedInstanceState == null) {
            // Checking against DEMOS means the dialog always receives a known demo key.
            val s = intent.getStringExtra("s")?.takeIf { RouteMapDialog.DEMOS.containsKey(it) } ?: "busy"
            RouteMapDialog().apply { arguments = Bundle().also { it.putString("demo", s) } }
                .show(supportFragmentManager, "route-map")
        }
    }
}
