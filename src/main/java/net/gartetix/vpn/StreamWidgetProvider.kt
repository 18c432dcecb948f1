/*
 * Builds a single RemoteViews snapshot from the app's WireGuardManager state and pushes it to
 * every placed widget. Both the system update callback and the toggle broadcast end in updateAll.
 * The toggle button carries a broadcast back to this provider, and onReceive picks disconnect or
 * connect from isConnected at the moment of the tap. The widget redraws only when updateAll is
 * called.
 */
package net.gartetix.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews

/**
 * Home-screen widget: live status, throughput and one-tap connect/disconnect.
 *
 * Connecting goes through VpnToggleActivity; disconnecting goes straight to
 * the WireGuardManager.
 */
class StreamWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) = updateAll(context)

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call comes first so standard widget broadcasts still dispatch to
        // onUpdate; the custom toggle action is handled after it.
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) {
            // The cast requires the application class to be GarteTixApp, whose onCreate assigns
            // wireGuardManager.
            val m = (context.applicationContext as GarteTixApp).wireGuardManager
            if (m.isConnected) m.disconnectFromWidget()
            else context.startActivity(
                Intent(context, VpnToggleActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
            )
            // Redraws at once from whatever isConnected reports right after the toggle call
            // returns.
            updateAll(context)
        }
    }

    companion object {
        const val ACTION_TOGGLE = "net.gartetix.vpn.WIDGET_TOGGLE"

        /** Refreshes every placed instance of the widget. */
        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, StreamWidgetProvider::class.java))
            // With no placed instances, nothing is built or sent.
            if (ids.isEmpty()) return
            mgr.updateAppWidget(ids, buildViews(context))
        }

        private fun buildViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_gartetix)
            val m = (context.applicationContext as GarteTixApp).wireGuardManager
            val connected = m.isConnected

            // Brand mark with the amber `/`.
            val brand = SpannableString("STREAM//TUNNEL")
            val amber = Color.parseColor("#EC8C18")
            // Each slash gets its own one-character span [i, i+1); in "STREAM//TUNNEL" that
            // colours indices 6 and 7.
            brand.forEachIndexed { i, c -> if (c == '/') brand.setSpan(ForegroundColorSpan(amber), i, i + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
            views.setTextViewText(R.id.tvWidgetBrand, brand)

            if (connected) {
                // A missing server name falls back to "connected", shown as "CONNECTED".
                views.setTextViewText(R.id.tvWidgetStatus, (m.connectedServerName ?: "connected").uppercase())
                val s = m.latestStats
                // Null stats while connected show "-", which differs from the "0 B/s" shown when
                // offline.
                views.setTextViewText(R.id.tvWidgetDown, s?.let { Formatters.speed(it.downBps) } ?: "-")
                views.setTextViewText(R.id.tvWidgetUp, s?.let { Formatters.speed(it.upBps) } ?: "-")
                views.setTextViewText(R.id.tvWidgetToggle, "DISCONNECT")
                views.setTextColor(R.id.tvWidgetToggle, Color.parseColor("#FFFFFF"))
            } else {
                views.setTextViewText(R.id.tvWidgetStatus, "OFFLINE")
                views.setTextViewText(R.id.tvWidgetDown, "0 B/s")
                views.setTextViewText(R.id.tvWidgetUp, "0 B/s")
                views.setTextViewText(R.id.tvWidgetToggle, "CONNECT")
                views.setTextColor(R.id.tvWidgetToggle, amber)
            }

            // The explicit component plus ACTION_TOGGLE routes the tap back into this provider's
            // onReceive.
            val toggle = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, StreamWidgetProvider::class.java).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.tvWidgetToggle, toggle)

            // Tapping the brand opens the app.
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // getLaunchIntentForPackage can return null; the brand then has no click action.
            if (open != null) {
                val pi = PendingIntent.getActivity(
                    context, 1, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                views.setOnClickPendingIntent(R.id.tvWidgetBrand, pi)
            }
            return views
        }
    }
}
