/*
 * Drives the VPN service under Robolectric. Before each test a stored TLS profile is selected; the
 * test starts and stops the service and reads back the integer keys it broadcasts on the activity
 * action. Commands go the other way as broadcasts on the service action, and the main looper is
 * idled so receivers run. The core stops off the main thread, so waitFor polls for up to ten
 * seconds. The @After step stops the core and waits, so one test's core never outlives it.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.os.Looper
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var guid: String

    @Before
    fun storeServer() {
        // MMKV must be initialised before any encode call; the returned guid is then selected so a
        // start has a server to decode.
        MmkvManager.init(app)
        guid = MmkvManager.encodeServerConfig(
            "",
            ProfileItem(
                remarks = "VPNBox DE-1", subscriptionId = "s", server = "de.example", serverPort = "443",
                password = "7f0c3a52", security = "tls",
            ),
        )
        MmkvManager.selectServer = guid
    }

    @After
    fun stopCore() {
        CoreServiceManager.stopCoreLoop()
        waitFor { !CoreServiceManager.isRunning() }
    }

    /**
     * Flags 0 and start id 1, as a first start command would carry.
     */
    private fun startService() = Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)

    /**
     * Only service-to-screen messages count; commands sent by send() use another action and stay
     * out of keys().
     */
    private fun messages() = shadowOf(app).broadcastIntents.filter { it.action == "app.vpnbox.pilot.action.activity" }

    private fun keys() = messages().map { it.getIntExtra("key", 0) }

    private fun waitFor(condition: () -> Boolean) {
        // 10 000 000 000 ns is ten seconds. Each pass idles the main looper so posted work runs,
        // and the final assert fails the test on timeout.
        val end = System.nanoTime() + 10_000_000_000
        while (!condition() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun send(key: Int) {
        // setPackage keeps delivery to this app's receivers; idling right after lets the service
        // handle the key before the test reads replies.
        app.sendBroadcast(Intent("app.vpnbox.pilot.action.service").setPackage(app.packageName).putExtra("key", key))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsAndStopsTheCoreThroughTheVpnService() {
        val service = startService().get()
        assertTrue(CoreServiceManager.isRunning())
        // Keys seen in this file: 31 after a start, 41 after a stop, 32 after a failed start, 11
        // in answer to key 1, and 61 carrying a connection test result.
        assertEquals(listOf(31), keys())
        // A country node over TLS runs with the pinned probe inbound, which the core serves.
        assertNotNull(BulkProbe.listener(CoreServiceManager.runningConfigJson!!))
        assertEquals(guid, CoreServiceManager.activeGuid)

        // While running, a second start is refused and a repeated start command sends no second
        // 31.
        assertFalse(CoreServiceManager.startCoreLoop(null))
        service.onStartCommand(null, 0, 2)
        assertEquals(listOf(31), keys())

        service.stopService()
        waitFor { !CoreServiceManager.isRunning() }
        assertEquals(listOf(31, 41), keys())

        // An unknown guid cannot be decoded, so the start ends with key 32 and the decode error as
        // its content.
        MmkvManager.selectServer = "missing"
        startService()
        assertEquals(listOf(31, 41, 32), keys())
        assertEquals("Failed to decode server config", messages().last().getStringExtra("content"))
        // The failed start left no receiver behind.
        send(1)
        assertEquals(listOf(31, 41, 32), keys())
    }

    @Test
    fun aFailedSwitchRollsBackToTheEarlierServer() {
        startService()
        // Adopt the running session's gate, as recovery holds it.
        val generation = CoreServiceManager.sessionGate.begin()
        // Switching to an unknown guid fails, yet the selection, the running core and the active
        // guid all return to the earlier server.
        assertFalse(CoreServiceManager.reloadCore(generation, switchTo = "missing"))
        assertEquals(guid, MmkvManager.selectServer)
        assertTrue(CoreServiceManager.isRunning())
        assertEquals(guid, CoreServiceManager.activeGuid)
        // The restore succeeded: no failure reaches the UI.
        assertEquals(listOf(31), keys())
    }

    @Test
    fun serviceBroadcastKeysAreAnswered() {
        // Port 0 takes a free loopback port; the handler answers 204 with no body (length -1),
        // which the connection test accepts as a delay measurement.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            MmkvManager.encodeSettings("vpnbox_delay_test_url", "http://localhost:${server.address.port}/")
            startService()
            send(1)
            assertEquals(listOf(31, 11), keys())

            send(6)
            // The test result arrives off the main thread, so it is awaited rather than read at
            // once.
            waitFor { 61 in keys() }
            val result = messages().single { it.getIntExtra("key", 0) == 61 }
                .getSerializableExtra("content", ConnectionTestResult::class.java)!!
            assertTrue(result.delayMs >= 0)

            // Key 4 stops the core, and the stop is reported with 41.
            send(4)
            waitFor { !CoreServiceManager.isRunning() }
            assertTrue(41 in keys())
        } finally {
            server.stop(0)
        }
    }
}
