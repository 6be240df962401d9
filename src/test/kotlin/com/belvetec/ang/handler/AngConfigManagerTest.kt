/*
 * Checks, under Robolectric, that batch import parses VLESS links into stored profiles, that the
 * share link round-trips, that import without append replaces a group, and that removing a
 * subscription removes its servers.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.fmt.VlessFmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {
    private val reality = "vless://7f0c3a52-9d1e-4a4b-8c55-2f6b1a7e9c01@de.example:443?encryption=none" +
        "&flow=xtls-rprx-vision&security=reality&sni=www.example.com&fp=chrome&pbk=pUbK3y&sid=ab12&type=tcp#DE Berlin"
    private val ws = "vless://id-2@nl.example:8443?security=tls&type=ws&path=%2Fws%3Fed%3D2048&host=nl.example#NL%20%7C%201"

    @Before
    fun init() = MmkvManager.init(RuntimeEnvironment.getApplication())

    @Test
    fun importsLinksAndReadsThemBack() {
        // The blank line is not counted. The link without a port and the vmess link are refused,
        // which leaves 2 added and 2 refused.
        val text = "$reality\n\n vless://no-port@de.example#x \nvmess://abc\n$ws\n"
        assertEquals(2 to 2, AngConfigManager.importBatchConfig(text, "sub", true))
        val (first, second) = MmkvManager.decodeServerList("sub").map { MmkvManager.decodeServerConfig(it)!! }
        // The stored profile equals a fresh parse except for the subscription id the import sets.
        assertEquals(VlessFmt.parse(reality)!!.copy(subscriptionId = "sub"), first)
        assertEquals(listOf("DE Berlin", "de.example", "443", "reality", "pUbK3y", "ab12", "xtls-rprx-vision"),
            listOf(first.remarks, first.server, first.serverPort, first.security, first.publicKey, first.shortId, first.flow))
        // The percent-encoded remarks and path come back decoded.
        assertEquals(listOf("NL | 1", "nl.example", "ws", "/ws?ed=2048", "nl.example"),
            listOf(second.remarks, second.server, second.network, second.path, second.host))
        // The share link reads back to the same profile.
        assertEquals(second, VlessFmt.parse(VlessFmt.toUri(second))!!.copy(subscriptionId = "sub"))
        // A link without a user id does not parse.
        assertNull(VlessFmt.parse("vless://@de.example:443"))

        // Without append the old servers are replaced.
        assertEquals(1 to 0, AngConfigManager.importBatchConfig(ws, "sub", false))
        assertEquals(1, MmkvManager.decodeServerList("sub").size)
    }

    @Test
    fun removingSubscriptionRemovesItsServers() {
        // The ws link is stored in both a and b, so the last assertion shows that removing a keeps
        // b's copy.
        AngConfigManager.importBatchConfig("$reality\n$ws", "a", true)
        AngConfigManager.importBatchConfig(ws, "b", true)
        val gone = MmkvManager.decodeServerList("a")
        MmkvManager.removeSubscription("a")
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList("a"))
        assertEquals(listOf(null, null), gone.map(MmkvManager::decodeServerConfig))
        assertEquals(MmkvManager.decodeServerList("b"), MmkvManager.decodeAllServerList())
    }
}
