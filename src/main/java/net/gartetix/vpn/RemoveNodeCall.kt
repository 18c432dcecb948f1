/*
 * Holds one server and asks ApiClient.removeNode to drop it by its code, returning the API result.
 */
package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig

internal class RemoveNodeCall(private val server: ServerConfig) {
    suspend fun invoke(account: String, pub: String): ApiClient.Result<String> {
        return ApiClient.removeNode(account, pub, server.code)
    }
}
