/*
 * Exercises plain functions with JUnit alone, with no Android runner. Routing.parseServers reads
 * register answers, DnsInput and NodeName check typed text, PhraseInput normalizes dashes, and
 * ApiClient maps an HTTP status and body to what the user sees. Each test feeds literal strings
 * and compares the returned values. The expected strings here therefore fix the exact wording and
 * formatting users get.
 */
package net.gartetix.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the app's jobs rest on: server list parsing, typed input, API error envelopes. */
class RulesTest {

    /**
     * This server entry carries only the keys the parser requires. The test expects hop_port 0,
     * via "null" and an empty node_ip to read back as null, and dns, tier and kind to take default
     * values.
     */
    private val entry = """{"code":"de-1","name":"Frankfurt","country_code":"de","endpoint":"127.0.0.1:51820",
        "server_pubkey":"k","client_ip":"10.8.0.2/32","hop_port":0,"via":"null","node_ip":""}"""

    @Test fun parseServersReadsRegisterAnswerAndDropsWholeListOnOneBadEntry() {
        val list = Routing.parseServers("""{"servers":[$entry]}""")
        assertEquals(1, list.size)
        val s = list[0]
        assertEquals("de-1", s.code)
        assertEquals("1.1.1.1", s.dns)
        assertEquals("datacenter", s.tier)
        assertEquals("gartetix", s.kind)
        assertNull(s.hopPort)
        assertNull(s.via)
        assertNull(s.nodeIp)
        // host is expected to be the endpoint with its ":51820" port part removed.
        assertEquals("127.0.0.1", s.host)
        // One entry without its required keys discards every entry, as do bad JSON and null.
        assertEquals(emptyList<Any>(), Routing.parseServers("""{"servers":[$entry,{"name":"x"}]}"""))
        assertEquals(emptyList<Any>(), Routing.parseServers("not json"))
        assertEquals(emptyList<Any>(), Routing.parseServers(null))
    }

    @Test fun dnsInputKeepsIpLiteralsOnceAndFlagsTheRest() {
        val p = DnsInput.parse("1.1.1.1, 9.9.9.9;1.1.1.1\n2606:4700::1111 dns.example 256.1.1.1 ::1")
        assertEquals(listOf("1.1.1.1", "9.9.9.9", "2606:4700::1111", "::1"), p.servers)
        assertEquals(listOf("dns.example", "256.1.1.1"), p.rejected)
        assertEquals(DnsInput.Parsed(emptyList(), emptyList()), DnsInput.parse(null))
    }

    @Test fun nodeNameCleansOrRefuses() {
        assertEquals("Home box (2)", NodeName.clean("  Home   box (2) "))
        assertNull(NodeName.clean("-dash first"))
        assertNull(NodeName.clean("tab\there"))
        assertNull(NodeName.clean("Café"))
        // NodeName.MAX is an inclusive limit: exactly MAX characters pass and MAX + 1 is refused.
        assertEquals("a".repeat(NodeName.MAX), NodeName.clean("a".repeat(NodeName.MAX)))
        assertNull(NodeName.clean("a".repeat(NodeName.MAX + 1)))
        assertTrue(NodeName.isBlank("   "))
        assertNull(NodeName.clean("   "))
    }

    @Test fun phraseInputTurnsSpacesIntoSingleDashes() {
        assertEquals("apple-berry-cider-dune", PhraseInput.normalize("apple  berry cider--dune"))
    }

    @Test fun postErrorMapsOnlyTheApiEnvelope() {
        fun detail(msg: String, extra: String = "") =
            """{"detail":{"status":"ERROR","message":"$msg"$extra}}"""
        assertEquals(ApiClient.Result.Error("Invalid account", 401),
            ApiClient.postError(401, detail("Invalid account")))
        // For 402 the server's message is replaced by the app's own text, and the support_id is
        // appended after a "#".
        assertEquals(ApiClient.Result.Error("Subscription inactive #S-42", 402),
            ApiClient.postError(402, detail("Payment required", ""","support_id":"S-42"""")))
        assertEquals(ApiClient.Result.Error("Not found", 404), ApiClient.postError(404, detail("No such node")))
        assertEquals(ApiClient.Result.Error("Conflict - try again", 409), ApiClient.postError(409, detail("Taken")))
        // A 401 with another message, or any body that is not our envelope, is not from the API.
        val foreign = "No usable answer from the server (HTTP 401) - check the network"
        assertEquals(foreign, ApiClient.postError(401, detail("Expired")).message)
        assertEquals(foreign, ApiClient.postError(401, "<html>proxy</html>").message)
        assertEquals(foreign, ApiClient.postError(401, null).message)
    }

    @Test fun apiErrorBodyAcceptsFlatFormsOnlyForTheirStatus() {
        val limited = """{"status":"ERROR","message":"slow down","code":"rate_limited"}"""
        // The flat body, without a detail wrapper, is accepted for 429 only. The same body under
        // 500 yields null. postError still shows the app's rate-limit text rather than the
        // server's "slow down".
        assertEquals("slow down", ApiClient.apiErrorBody(429, limited)?.getString("message"))
        assertNull(ApiClient.apiErrorBody(500, limited))
        assertEquals("Too many requests - try again shortly", ApiClient.postError(429, limited).message)
        // A detail object that is not the envelope rejects the body.
        assertNull(ApiClient.apiErrorBody(404, """{"detail":{"message":"x"}}"""))
        // 422 with an array detail is a bare ERROR: the catch-all message.
        assertEquals("Server error (422)", ApiClient.postError(422, """{"detail":[{"loc":"x"}]}""").message)
    }
}
