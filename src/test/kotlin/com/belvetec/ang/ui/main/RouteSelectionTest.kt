/*
 * Tests RouteSelection: networkKey turns a network's transports, and for cellular the data
 * operator, into a key; remember and preferred store and look up a group per network key and
 * country in SharedPreferences; and firstWorking probes candidate groups in order and starts the
 * next probe after a stagger instead of waiting for a slow one.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.net.NetworkCapabilities.*
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class RouteSelectionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Builds a NetworkCapabilities holding exactly the given transport types.
     */
    private fun key(vararg t: Int) = RouteSelection.networkKey(
        ctx, ShadowNetworkCapabilities.newInstance().also { c -> t.forEach { shadowOf(c).addTransportType(it) } }
    )

    @Test
    fun networkKeys() {
        assertEquals("wifi", key(TRANSPORT_WIFI))
        assertEquals("ethernet", key(TRANSPORT_ETHERNET))
        assertEquals("cell", key(TRANSPORT_CELLULAR)) // no data subscription
        // A network with both Wi-Fi and cellular transports, or with none, has no key.
        assertNull(key(TRANSPORT_WIFI, TRANSPORT_CELLULAR))
        assertNull(key())
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        ShadowSubscriptionManager.setActiveDataSubscriptionId(1)
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm)
        shadowOf(tm).setNetworkOperator("25001")
        // Once an active data subscription has operator "25001", the cellular key carries that
        // operator.
        assertEquals("cell-25001", key(TRANSPORT_CELLULAR))
    }

    @Test
    fun preferredAndRemember() {
        val p = ctx.getSharedPreferences("rs", 0)
        RouteSelection.remember(p, null, "de", "g0")
        // Nothing is stored for a null network key.
        assertEquals(0, p.all.size)
        RouteSelection.remember(p, "wifi", "de", "g1")
        RouteSelection.remember(p, "wifi", "", "g2")
        RouteSelection.remember(p, "cell", "de", "g3")
        val got = listOf("wifi" to "de", "wifi" to "auto", "cell" to "de", "wifi" to "fr", null to "de")
            .map { (n, c) -> RouteSelection.preferred(p, n, c) }
        // The empty country was stored as "auto", so ("wifi", "auto") gives g2; an unstored
        // country (fr) or a null network gives null.
        assertEquals(listOf("g1", "g2", "g3", null, null), got)
    }

    @Test
    fun firstWorking() {
        val calls = Collections.synchronizedList(mutableListOf<String>())
        // The default stagger is 2 seconds; the probe records its group with "+" or "-" for its
        // boolean argument.
        fun run(pref: String?, stagger: Long = 2_000, works: (String, Boolean) -> Boolean) = runBlocking {
            calls.clear()
            RouteSelection.firstWorking(listOf("a", "b", "a", "c"), pref, stagger) { g, s ->
                calls += g + if (s) "+" else "-"
                works(g, s)
            }
        }
        // All failing (a throw counts as failure): preferred first, each once per pass.
        assertNull(run("c") { g, _ -> if (g == "a") error("down") else false })
        // "a" appears twice in the list but is probed once per pass; the first pass uses false and
        // the second true.
        assertEquals(listOf("c-", "a-", "b-", "c+", "a+", "b+"), calls)
        assertEquals("b", run("x") { g, s -> s && g == "b" })
        // "x" is not in the list, so the order stays as given, and the search stops at "b" in the
        // second pass, so "c+" is never probed.
        assertEquals(listOf("a-", "b-", "c-", "a+", "b+"), calls)
        assertEquals("b", run("b") { g, _ -> g == "b" })
        // The preferred "b" works on its first probe, so nothing else runs.
        assertEquals(listOf("b-"), calls)
        // A hanging probe holds the next one back only for the stagger.
        assertEquals("b", run(null, 50) { g, _ -> if (g == "a") Thread.sleep(3_000); g == "b" })
    }
}
