package net.gartetix.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shared "Buy time" flow: the one place the purchase sheet is built.
 *
 * Flow: pickPlan() shows the sheet and hands back a plan code →
 * open() asks the server for a checkout URL and opens it in the browser.
 */
object BuyTime {

    /**
     * Shows the plan sheet. Exactly one callback fires, then the sheet closes:
     * [onPick] with the plan code, OR [onCancel] — for a dismiss AND for a
     * host-screen close (the sheet is closed together with its screen).
     * A plan pick and a cancel therefore can never both run.
     */
    fun pickPlan(ctx: Context, onCancel: () -> Unit = {}, onPick: (plan: String) -> Unit) {
        // A finishing or destroyed Activity can no longer show a dialog, so this answers with
        // onCancel at once and the caller still gets exactly one callback.
        if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) {
            onCancel()
            return
        }
        val sheet = BottomSheetDialog(ctx)
        val inf = LayoutInflater.from(ctx)
        val root = inf.inflate(R.layout.sheet_buy_time, null)
        // Bold, rounded headline.
        root.findViewById<TextView>(R.id.tvBuyTitle).fontVariationSettings = "'wght' 700, 'ROND' 100"

        var picked = false
        // Split the tiles into two groups: one-time packs and renewing plans.
        // The tile's a11y description speaks out name, tag and price.
        for (o in BillingStatus.BUY_OFFERS) {
            val group = root.findViewById<LinearLayout>(
                if (o.renews) R.id.buySubscriptions else R.id.buyOnce,
            )
            val tile = inf.inflate(R.layout.item_buy_plan, group, false)
            tile.findViewById<TextView>(R.id.tvPlanName).text = o.name
            tile.findViewById<TextView>(R.id.tvPlanSub).text = o.sub
            tile.findViewById<TextView>(R.id.tvPlanPrice).text = o.price
            o.tag?.let { tile.findViewById<TextView>(R.id.tvPlanTag).apply { text = it; visibility = View.VISIBLE } }
            // For name "Pro", tag "BEST", price "4.99" this reads "Pro, best, 4.99. " followed by
            // sub; a null tag is simply dropped.
            tile.contentDescription = listOfNotNull(o.name, o.tag?.lowercase(), o.price)
                .joinToString(", ") + ". " + o.sub
            tile.setOnClickListener {
                if (picked) return@setOnClickListener // debounce: tap once
                // The flag is set before dismiss() because dismiss runs the dismiss listener,
                // which checks it; the reverse order would fire onCancel after a pick.
                picked = true
                sheet.dismiss()
                onPick(o.plan)
            }
            group.addView(tile)
        }
        sheet.setContentView(root)

        // Every way the sheet can close ends in EXACTLY ONE callback: onPick
        // (plan chosen) or onCancel. When the host screen is destroyed the
        // lifecycle observer dismisses the sheet so it doesn't outlive it;
        // the callback guards keep everything one-shot.
        var answered = false
        // A context that is not a LifecycleOwner gets no auto-close, so the sheet then closes only
        // by pick or dismiss.
        val owner = ctx as? LifecycleOwner
        val lifecycle = owner?.lifecycle
        val closeWithScreen = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (sheet.isShowing) sheet.dismiss()
            }
        }
        lifecycle?.addObserver(closeWithScreen)
        sheet.setOnDismissListener {
            // Unregistering here stops the screen's lifecycle from holding this sheet and its
            // callbacks after it closes.
            lifecycle?.removeObserver(closeWithScreen)
            // A dismiss caused by a tile tap sees picked already true, so only a back press,
            // outside tap or screen close reaches onCancel.
            if (!picked && !answered) {
                answered = true
                onCancel()
            }
        }
        // Open fully expanded, skipping the collapsed state.
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.behavior.skipCollapsed = true
        sheet.show()
    }

    /** Checkout → payment page in the browser. Null on success, a friendly
     *  "!! …" message on failure. */
    suspend fun open(ctx: Context, plan: String): String? {
        val app = ctx.applicationContext
        val key = withContext(Dispatchers.IO) { PrefsUtil.getApiKey(app) }
            ?: return "!! no key on this phone"
        // A 409 gets a plain message without the "!!" prefix.
        return when (val r = withContext(Dispatchers.IO) { ApiClient.billingCheckout(key, plan) }) {
            is ApiClient.Result.Error ->
                if (r.code == 409)
                    "You already have a subscription. Cancel it first to change plan, " +
                        "or buy 30 days on top."
                else "!! ${r.message}"
            is ApiClient.Result.Success -> {
                // A body that is not JSON or lacks "url" yields null, not an exception.
                val url = runCatching { JSONObject(r.data).getString("url") }.getOrNull()
                    ?: return "!! payment page unavailable - try again"
                // Any exception from startActivity is reported as the no-browser message.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    .fold({ null }, { "!! no browser to open the payment page" })
            }
        }
    }
}
