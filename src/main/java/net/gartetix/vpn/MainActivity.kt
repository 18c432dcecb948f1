/*
 * Shows a four-page swipe pager whose four tab views also act as page selectors, and on each
 * resume checks a stored pending burn record to decide whether to leave this screen. A page change
 * in the pager and a tap on a tab both end in setActive, so the highlight always matches the
 * visible page. If the pending burn is already done or settles as complete, the activity opens
 * KeyEntryActivity in a cleared task and finishes itself.
 */
package net.gartetix.vpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var tabs: List<LinearLayout>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The order of this list must match the positions in createFragment, because a tap on tab
        // i sets pager page i.
        tabs = listOf(
            findViewById(R.id.tabNodes),
            findViewById(R.id.tabStats),
            findViewById(R.id.tabActivity),
            findViewById(R.id.tabConfig)
        )
        pager = findViewById(R.id.pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 4
            // Position 3, and any other value, falls through to the settings page.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> ServersFragment()
                1 -> StatsFragment()
                2 -> LogsFragment()
                else -> SettingsFragment()
            }
        }
        pager.offscreenPageLimit = 1
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = setActive(position)
        })
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener { pager.currentItem = index }
        }
        // Paints the highlight for the starting page directly, so it does not wait on the
        // page-change callback.
        setActive(pager.currentItem)

        (application as GarteTixApp).wireGuardManager.ensurePolling()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            val app = application as GarteTixApp
            // The stored record is read on the IO dispatcher; a null result means nothing is
            // pending, and the coroutine ends without navigating.
            val pending = withContext(Dispatchers.IO) {
                PrefsUtil.getPendingBurn(this@MainActivity)
            } ?: return@launch
            // settle is only called when the stage is not already STAGE_DONE; any result other
            // than COMPLETE keeps the user on this screen.
            val resolved = pending.stage == BurnFlow.STAGE_DONE ||
                BurnFlow.settle(applicationContext, app.wireGuardManager, pending) ==
                    BurnFlow.Resolution.COMPLETE
            if (resolved) {
                startActivity(
                    Intent(this@MainActivity, KeyEntryActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                )
                finish()
            }
        }
    }

    private fun setActive(index: Int) {
        val paper = ContextCompat.getColor(this, R.color.paper)
        val faint = ContextCompat.getColor(this, R.color.mid_grey)
        tabs.forEachIndexed { i, tab ->
            val on = i == index
            // Each tab must have three children: an indicator at 0, an icon at 1 and a label at 2.
            // The inactive indicator is INVISIBLE rather than GONE, so it keeps its space and the
            // tab layout does not shift.
            tab.getChildAt(0).visibility = if (on) View.VISIBLE else View.INVISIBLE
            (tab.getChildAt(1) as ImageView).setColorFilter(if (on) paper else faint)
            (tab.getChildAt(2) as TextView).setTextColor(if (on) paper else faint)
        }
    }
}
