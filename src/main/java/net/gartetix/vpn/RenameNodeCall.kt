/*
 * Holds a node code and a new name, and passes both with account and pub to ApiClient.renameNode.
 */
package net.gartetix.vpn

internal class RenameNodeCall(
    private val code: String,
    private val name: String,
) {
    suspend fun invoke(account: String, pub: String): ApiClient.Result<String> {
        return ApiClient.renameNode(account, pub, code, name)
    }
}
