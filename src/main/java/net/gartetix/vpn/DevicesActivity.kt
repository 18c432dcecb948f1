/*
 * Lists every device linked to this account and lets the user unlink one after confirming.
 * onCreate wires the views and calls load, which fetches the list off the main thread using the
 * stored API key and public key, parses the JSON into Device rows and hands them to DeviceAdapter.
 * Each row's unlink button goes through confirmRevoke to revoke. Unlinking this phone is passed to
 * the application's signOut; any other device is revoked through the API, and then load runs again
 * to refresh the list. Only load writes the devices and maxDevices fields.
 */
package net.gartetix.vpn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * The devices screen: every phone linked to this account, and the power to
 * unlink any of them through [ApiClient.devices] / [ApiClient.revokeDevice].
 */
class DevicesActivity : AppCompatActivity() {
    private lateinit var rv: RecyclerView
    private lateinit var tvSummary: TextView

    /**
     * Replaced as a whole on each successful parse. maxDevices stays 0 until a response supplies
     * max_devices.
     */
    private var devices: List<Device> = emptyList()
    private var maxDevices: Int = 0

    /**
     * created and lastSeen are null when the server sends them blank or leaves them out; current
     * marks the row for the phone running the app.
     */
    data class Device(
        val id: Int,
        val name: String,
        val created: String?,
        val lastSeen: String?,
        val current: Boolean,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)
        rv = findViewById(R.id.rvDevices)
        tvSummary = findViewById(R.id.tvDevicesSummary)
        rv.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btnDone).setOnClickListener { finish() }
        load()
    }

    private fun load() {
        tvSummary.text = "> fetching linked devices…"
        // The coroutine is tied to the activity's lifecycle, so it is cancelled when the screen is
        // destroyed and never touches views after that.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                val apiKey = PrefsUtil.getApiKey(this@DevicesActivity)
                val pub = PrefsUtil.getPublicKey(this@DevicesActivity)
                // Both keys are needed; if either is missing, the summary shows "!! not signed in"
                // and no request is sent.
                if (apiKey != null && pub != null) ApiClient.devices(apiKey, pub)
                else ApiClient.Result.Error("Not signed in")
            }
            when (r) {
                is ApiClient.Result.Success -> {
                    try {
                        val root = JSONObject(r.data)
                        // A missing max_devices reads as 0, so three devices would show as "3 of 0
                        // linked".
                        maxDevices = root.optInt("max_devices", 0)
                        // getJSONArray and getInt throw when a key is missing, and the catch below
                        // handles it. devices is only reassigned after every row parses, so a bad
                        // row leaves the previous list and adapter in place.
                        val arr = root.getJSONArray("devices")
                        devices = (0 until arr.length()).map { i ->
                            val o = arr.getJSONObject(i)
                            // optString returns an empty string for an absent key, so ifBlank
                            // turns that into "unnamed" or null.
                            Device(
                                id = o.getInt("id"),
                                name = o.optString("name").ifBlank { "unnamed" },
                                created = o.optString("created_at").ifBlank { null },
                                lastSeen = o.optString("last_seen").ifBlank { null },
                                current = o.optBoolean("current"),
                            )
                        }
                        // Sync this device's recorded name to the row that's
                        // marked as current.
                        devices.firstOrNull { it.current }?.let {
                            PrefsUtil.setDeviceName(this@DevicesActivity, it.name)
                        }
                        tvSummary.text =
                            "${devices.size} of $maxDevices linked · anyone with your access key can link more"
                        // A fresh adapter is built on every load instead of updating the old one
                        // in place.
                        rv.adapter = DeviceAdapter(devices)
                    } catch (e: Exception) {
                        tvSummary.text = "!! device list unreadable"
                    }
                }
                is ApiClient.Result.Error -> tvSummary.text = "!! ${r.message.lowercase(Locale.ROOT)}"
            }
        }
    }

    /** Confirm before unlinking - the row's destructive. */
    private fun confirmRevoke(d: Device) {
        // isSelf picks the wording: a device named Tablet gets the title "Unlink Tablet?", while
        // the current phone gets "Unlink this phone?".
        val isSelf = d.current
        val msg = if (isSelf)
            "This phone will be unlinked and signed out. You can link it again with your access key."
        else
            "\"${d.name}\" is unlinked within a few seconds and its slot frees up.\n\nAnyone with your access key can link again - to lock someone out you need a new key."
        val title = if (isSelf) "Unlink this phone?" else "Unlink ${d.name}?"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("UNLINK") { _, _ -> revoke(d) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun revoke(d: Device) {
        // The current phone is handled by the application's signOut, which receives this device's
        // id. Its callback shows the reason only while the activity is still alive. The log line
        // is written right after the call, without waiting for the result.
        if (d.current) {
            (application as GarteTixApp).signOut(true, d.id) { reason ->
                if (!isDestroyed) tvSummary.text = "!! $reason"
            }
            PrefsUtil.appendLog(this, "unlinking this device - ${d.name}")
            return
        }
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                val apiKey = PrefsUtil.getApiKey(this@DevicesActivity)
                val pub = PrefsUtil.getPublicKey(this@DevicesActivity)
                if (apiKey != null && pub != null) ApiClient.revokeDevice(apiKey, pub, d.id)
                else ApiClient.Result.Error("Not signed in")
            }
            when (r) {
                is ApiClient.Result.Success -> {
                    PrefsUtil.appendLog(this@DevicesActivity, "unlinked device · ${d.name}")
                    // Reloading refreshes the rows and the "x of y" count, so the freed slot shows
                    // up.
                    load()
                }
                is ApiClient.Result.Error -> tvSummary.text = "!! ${r.message.lowercase(Locale.ROOT)}"
            }
        }
    }

    /**
     * Days are formatted relative to today in the phone's time zone. A null result drops that tag
     * in onBindViewHolder.
     */
    private fun fmtDay(iso: String?): String? =
        Formatters.day(iso, LocalDate.now(), ZoneId.systemDefault())

    private inner class DeviceAdapter(val items: List<Device>) :
        RecyclerView.Adapter<DeviceAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvDeviceName)
            val sub: TextView = v.findViewById(R.id.tvDeviceSub)
            val revoke: TextView = v.findViewById(R.id.btnRevoke)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, i: Int) {
            val d = items[i]
            h.name.text = d.name.uppercase(Locale.ROOT)
            val lastSeen = fmtDay(d.lastSeen)?.let { "last seen $it" }
            val created = fmtDay(d.created)?.let { "linked $it" }
            // listOfNotNull skips missing parts, so the current phone with only a link date shows
            // "this phone · linked …".
            val tags = listOfNotNull(if (d.current) "this phone" else null, created, lastSeen)
            h.sub.text = tags.joinToString(" · ")
            h.sub.setTextColor(
                getColor(if (d.current) R.color.accent else R.color.window_grey)
            )
            // The listener is set again on every bind, so a recycled holder always acts on the
            // device it currently shows.
            h.revoke.setOnClickListener { confirmRevoke(d) }
        }
    }
}
