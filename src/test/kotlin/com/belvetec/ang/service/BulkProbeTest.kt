/*
 * Tests the bulk probe helpers without a network. pin() must rewrite only one accepted config
 * shape, and listener() must recognise only that exact rewrite. matches() must accept only a
 * complete, exact response body, and runAttempts() must try two URLs in order under one shared
 * time budget. The tests run under runTest, so delays advance virtual time and the timeout is
 * measured without waiting.
 */
package com.belvetec.ang.service

import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test

class BulkProbeTest {
    /**
     * Changing any one parameter produces one of the refused cases below; more appends raw JSON
     * after the block outbound, for example a second outbound that reuses the proxy tag.
     */
    private fun cfg(proto: String = "vless", sec: String = "tls", block: String = "blackhole", more: String = "") =
        """{"inbounds":[{"port":1080}],"outbounds":[{"tag":"proxy","protocol":"$proto",
        "streamSettings":{"security":"$sec"}},{"tag":"block","protocol":"$block"}$more],
        "routing":{"rules":[{"outboundTag":"proxy"}]}}"""

    @Test
    fun pinThenListenerAndRefusals() = runTest {
        // Reality security is accepted, so pinned differs from its input and carries the password
        // and port list that listener() looks for.
        val pinned = BulkProbe.pin(cfg(sec = "reality"))
        val l = BulkProbe.listener(pinned)!!
        // Already pinned, not an accepted shape, or no routing: returned unchanged.
        val refused = listOf(
            pinned, "nope", cfg(proto = "trojan"), cfg(sec = "none"), cfg(block = "freedom"),
            cfg(more = """,{"tag":"proxy","protocol":"vless"}"""), cfg().replace("routing", "r"),
        )
        // pin() signals refusal by handing back the same text, so equality with the input is the
        // whole check.
        refused.forEach { assertEquals(it, BulkProbe.pin(it)) }
        // listener() needs pin()'s exact allow and block rules and password.
        for (bad in listOf(cfg(), pinned.replace(l.password, l.password.uppercase()), pinned.replace("443,2053", "443"))) {
            assertNull(BulkProbe.listener(bad))
        }
        // For an unpinned config listener() is null, as checked above, and probe() reports SKIPPED
        // rather than FAIL.
        assertEquals(ProbeOutcome.SKIPPED, BulkProbe.probe(cfg()))
    }

    @Test
    fun matchesExactBodyOnly() {
        val n = BulkProbe.BYTES
        // Multiplying the index by 31 before truncating to a byte gives a varied pattern, so
        // changing any single byte changes the digest.
        val body = ByteArray(n) { (it * 31).toByte() }
        // The expected value is the lowercase hex SHA-256 of the whole body.
        val hash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        // Each negative call changes one thing from the passing default: status, declared length
        // or bytes (or bytes plus length for the extra byte).
        fun m(bytes: ByteArray = body, len: Long = n.toLong(), status: Int = 200) =
            BulkProbe.matches(status, len, bytes.inputStream(), hash)
        assertTrue(m())
        assertFalse(m(status = 206))
        assertFalse(m(len = -1))
        assertFalse(m(body.copyOf(n - 1)))
        // An extra trailing byte fails even with a matching declared length, so the body must be
        // exactly BYTES long.
        assertFalse(m(body + 0, n + 1L))
        // Same length, one byte changed at index 9: only the digest comparison can reject this.
        assertFalse(m(body.copyOf().also { it[9] = (it[9] + 1).toByte() }))
    }

    @Test
    fun runAttemptsInOrderWithinTimeout() = runTest {
        val seen = mutableListOf<String>()
        // Every attempt returns false, so both URLs are tried, probe host first, and the result is
        // FAIL.
        assertEquals(ProbeOutcome.FAIL, BulkProbe.runAttempts { seen += it; false })
        assertTrue(seen.size == 2 && seen[0].startsWith("https://probe.") && seen[1].startsWith("https://go."))
        seen.clear()
        // Passing on the second call shows a later attempt can still turn the run into PASS.
        assertEquals(ProbeOutcome.PASS, BulkProbe.runAttempts { seen += it; seen.size == 2 })
        assertEquals(ProbeOutcome.PASS, BulkProbe.runAttempts { delay(15_900); true })
        val start = testScheduler.currentTime
        assertEquals(ProbeOutcome.FAIL, BulkProbe.runAttempts { delay(60_000); true })
        // With the first attempt hanging, the run ends at exactly 16 000 ms. The budget covers the
        // whole run, and no second attempt gets extra time.
        assertEquals(16_000L, testScheduler.currentTime - start)
    }
}
