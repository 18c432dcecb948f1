package net.gartetix.vpn

import java.util.concurrent.TimeUnit
import net.gartetix.vpn.model.ServerConfig

/**
 * Measures ping latency to an endpoint via ICMP (system `ping` binary).
 */
object LatencyTester {

    const val UNREACHABLE = -1

    /** Latency in ms, or [UNREACHABLE]. */
    fun measure(server: ServerConfig): Int {
        // Keeps only the text before the last ':', so "host:port" yields "host" and "[v6]:port" "v6".
        val host = server.host.trim().removeSurrounding("[", "]")
        return icmpPing(host) ?: UNREACHABLE
    }

    private val TIME_RE = Regex("""time[=<]\s*([\d.]+)\s*ms""")

    /** One ping via system binary; 2s wait (-W in seconds); null on failure. */
    private fun icmpPing(host: String): Int? = try {
        val proc = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "2", host)
            .redirectErrorStream(true)
            .start()
        val out = proc.inputStream.bufferedReader().use { it.readText() }
        // Output is read to its end before waiting. The 3-second bound exceeds ping's own 2-second
        // wait; then the process and its pipes are released.
        proc.waitFor(3, TimeUnit.SECONDS)
        proc.destroy()
        // The fractional part is dropped, so 12.7 ms gives 12. Results below 1 ms are raised to 1,
        // so a reply never reads as 0.
        TIME_RE.find(out)?.groupValues?.get(1)?.toFloat()?.toInt()?.coerceAtLeast(1)
    } catch (_: Exception) {
        null
    }
}
