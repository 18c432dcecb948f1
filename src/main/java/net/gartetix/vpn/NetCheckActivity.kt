/*
 * Runs a single series of network probes on a background thread when the activity is created, and
 * shows a growing log on screen while also sending it to logcat. The first non-VPN network with
 * internet capability is taken as the own network. The activity then reports whether a VPN is up
 * and whether the manager would pick a bypass network now. It probes the default socket, the
 * own-network socket, own-network HTTPS and then default HTTPS. Each probe is wrapped on its own,
 * so a failure is logged and the next probe still runs.
 */
package net.gartetix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

/**
 * Connectivity diagnostic for the API-bypass path: compares sockets and
 * HTTPS requests over the default route and over the own (non-VPN) network.
 */
class NetCheckActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = TextView(this).apply {
            setPadding(40, 120, 40, 40)
            textSize = 14f
        }
        setContentView(tv)
        // Sockets and HTTP calls block, so the whole sequence stays off the main thread.
        thread {
            val host = "api.vpnprovider.example"
            val out = StringBuilder()
            fun say(s: String) {
                Log.i("NetCheck", s)
                out.append(s).append('\n')
                // The TextView is only touched on the UI thread, with a copy taken here; the log
                // keeps growing as probes report.
                val text = out.toString()
                runOnUiThread { tv.text = text }
            }
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // When several networks qualify, only the first is probed; when none qualify, ownNet
            // is null and the own-network probes are skipped.
            val ownNet = cm.allNetworks.firstOrNull { n ->
                cm.getNetworkCapabilities(n)?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } == true
            }
            val vpnUp = cm.allNetworks.any {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            say("vpn up: $vpnUp  own network: ${ownNet != null}")
            val mgr = (application as GarteTixApp).wireGuardManager
            say("bypass decision now: ${mgr.apiBypassNetwork() != null}")
            runCatching {
                // The socket only connects and is then closed; its local address shows which
                // interface the default route used.
                Socket(host, 443).use { s ->
                    say("default socket local: ${s.localAddress.hostAddress}")
                }
            }.onFailure { say("default socket FAILED: $it") }
            if (ownNet != null) {
                runCatching {
                    // A socket from this network's factory is bound to the own network, so its
                    // local address can be compared with the default one.
                    ownNet.socketFactory.createSocket(host, 443).use { s ->
                        say("own-network socket local: ${s.localAddress.hostAddress}")
                    }
                }.onFailure { say("own-network socket FAILED: $it") }
                runCatching {
                    val c = ownNet.openConnection(
                        URL("https://$host/healthz")
                    ) as HttpURLConnection
                    c.connectTimeout = 10_000
                    c.readTimeout = 10_000
                    // Reading responseCode sends the request; disconnect runs in finally even when
                    // the read throws.
                    try { say("own-network https: ${c.responseCode}") } finally { c.disconnect() }
                }.onFailure { say("own-network https FAILED: $it") }
            }
            // This probe runs whether or not an own network was found.
            runCatching {
                val c = URL("https://$host/healthz").openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                try { say("default https: ${c.responseCode}") } finally { c.disconnect() }
            }.onFailure { say("default https FAILED: $it") }
            say("done")
        }
    }
}
