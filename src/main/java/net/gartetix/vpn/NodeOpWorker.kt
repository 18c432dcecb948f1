package net.gartetix.vpn

import android.content.Context

/**
 * The network leg of a node op: runs the op with the stored account and
 * device key, then re-registers the node list. Returns whether the server
 * side changed, plus a message to show, if any.
 */
internal suspend fun nodeOpWorker(
    ctx: Context,
    op: suspend (String, String) -> ApiClient.Result<String>
): Pair<Boolean, String?> {
    // Neither the account nor the device key may be missing; either gap returns unchanged without
    // calling op.
    val account = PrefsUtil.getApiKey(ctx)
        ?: return false to "not signed in"
    val pub = PrefsUtil.getPublicKey(ctx)
        ?: return false to "no device key"
    return when (val r = op(account, pub)) {
        is ApiClient.Result.Error -> false to r.message
        is ApiClient.Result.Success -> when (val out =
            NodeList.reregisterLocked(ctx, account, pub)) {
            is NodeList.Outcome.Stored -> true to null
            // Any Success counts as a server-side change, whatever the re-register outcome; only
            // Error and the missing-credential paths return false.
            NodeList.Outcome.Stale ->
                true to null
            NodeList.Outcome.Unreadable ->
                // The op itself succeeded; only the local list is off.
                true to "done, but the node list came back unreadable - it refreshes on the next start"
            is NodeList.Outcome.Failed ->
                // The op itself succeeded; only the list refresh failed.
                true to "done, but the list could not refresh (${out.message}) - it refreshes on the next start"
        }
    }
}
