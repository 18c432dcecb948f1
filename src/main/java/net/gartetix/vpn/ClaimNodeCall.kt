/*
 * Holds a node code and an optional name, and passes them with account and pub to
 * ApiClient.claimNode.
 */
package net.gartetix.vpn

internal class ClaimNodeCall(
    private val code: String,
    private val name: String?,
) {
    suspend fun invoke(account: String, pub: String): ApiClient.Result<String> {
        return ApiClient.claimNode(account, pub, code, name)
    }
}
