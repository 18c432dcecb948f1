package net.gartetix.vpn

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

/**
 * Runs one node op under the app-wide lock, then logs the outcome, applies
 * it to the tunnel and, while the fragment is still added, refreshes the
 * list and reports the result.
 */
internal suspend fun ServersFragment.runNodeOpBody(
    app: GarteTixApp,
    ctx: Context,
    logLine: String,
    committed: suspend (WireGuardManager) -> Unit,
    onResult: (Boolean, String?) -> Unit,
    op: suspend (String, String) -> ApiClient.Result<String>
) {
    // One op at a time, process-wide; the network leg runs on the IO dispatcher.
    val (changed, message) = app.nodeOpMutex.withLock {
        // The whole worker, re-register included, finishes before the lock is released for the
        // next op.
        withContext(Dispatchers.IO) { nodeOpWorker(ctx, op) }
    }
    if (changed) {
        // Log the change and reload the active server, then let the caller
        // apply its own tunnel work.
        PrefsUtil.appendLog(ctx, logLine)
        // Reloaded before committed runs, so the caller works against the refreshed active server.
        app.wireGuardManager.reloadActiveServer()
        try {
            committed(app.wireGuardManager)
        } catch (e: Exception) {
            // A failed tunnel update is logged, not rethrown.
            PrefsUtil.appendLog(ctx, "!! ${e.message ?: "tunnel not updated"}")
        }
    }
    // With changed true the text is a notice marked "> ", otherwise a failure marked "!! ".
    message?.let {
        // Logged even when the fragment is not visible.
        PrefsUtil.appendLog(ctx, "${if (changed) "> " else "!! "}${it.lowercase()}")
        if (visibleNow()) Toast.makeText(ctx,
            "${if (changed) "> " else "!! "}${it.lowercase()}",
            Toast.LENGTH_LONG).show()
    }
    // The fragment may be gone by now; the UI part runs only while it is added.
    if (!isAdded) return
    if (changed) {
        loadServers()
        updateStatusBadge(manager().connectedServerName)
    }
    // Never reached once the fragment is detached, so callers cannot count on it firing.
    onResult(changed, message)
}
