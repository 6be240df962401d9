/*
 * Runs the customer connect job as the screen does, using the imported route catalog and an HTTP
 * endpoint set as both delay-test URLs. With a working route, a server is selected and the service
 * starts once. A cancel while the check hangs starts nothing. Failing checks leave a status text
 * and no start. Starts go through a lambda that counts them and builds the service under
 * Robolectric, and @After waits for the core to stop.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.mutableStateOf
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomerConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val status = mutableStateOf("")
    private val pending = mutableStateOf<Job?>(null)
    /**
     * Counts calls to the start lambda, so 0 means the service was never started.
     */
    private var starts = 0

    @Before
    fun storeCatalog() {
        MmkvManager.init(app)
        AngConfigManager.importBatchConfig(File("stubs/backend/servers.txt").readText(), "g", true)
    }

    @After
    fun stopCore() {
        // It stops off-thread: a late stop would end the next test's start.
        CoreServiceManager.stopCoreLoop()
        // Waits up to 500 × 20 ms, about ten seconds, without asserting.
        repeat(500) { if (CoreServiceManager.isRunning()) Thread.sleep(20) }
    }

    // The connect job as the screen runs it; a [customer] makes it a first connection.
    private suspend fun CoroutineScope.connect(url: String, customer: JSONObject? = null) {
        // Both delay-test URLs point at the same endpoint, so every check hits the test's server.
        listOf("vpnbox_delay_test_url", "vpnbox_delay_test_url2").forEach { MmkvManager.encodeSettings(it, url) }
        // routes maps each country to its guids; the flattened list is the set of candidates
        // offered to connect.
        val countries = mutableStateOf(routes("g"))
        connectCustomer(
            app, countries.value.values.flatten(), app.getSharedPreferences("mobile-account", 0), MainViewModel(app),
            { MmkvManager.selectServer = it },
            { starts++; Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1) },
            mutableStateOf("token"), mutableStateOf(customer), countries, mutableStateOf(""), mutableStateOf(customer != null),
            status, mutableStateOf(null), pending,
        )
    }

    @Test
    fun connectSelectsAWorkingRouteStartsTheVpnAndAppliesTheAppChoice() {
        val check = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers 204 with no body, which the route check treats as success.
        check.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        check.start()
        try {
            // Saved before connecting, so this choice is the one the start applies.
            CustomerAppRouting.save(setOf("org.example.mail"))
            runBlocking { connect("http://localhost:${check.address.port}/") }
        } finally {
            check.stop(0)
        }
        assertEquals(1, starts)
        assertTrue(CoreServiceManager.isRunning())
        assertTrue(MmkvManager.selectServer in routes("g").values.flatten())
        // A successful connect leaves an empty status.
        assertEquals("", status.value)
        // A later choice waits for the next connect.
        CustomerAppRouting.save(setOf("org.example.maps"))
        // The later save has not reached the running service, which still excludes only the
        // earlier package.
        assertEquals(setOf("org.example.mail"), CustomerAppRouting.excludedPackages(app))
    }

    @Test
    fun cancelWhilePendingLeavesTheVpnOff() {
        // The socket is bound but never answers, so the route check hangs until it is cancelled.
        ServerSocket(0).use { silent ->
            runBlocking {
                val attempt = launch { connect("http://localhost:${silent.localPort}/") }
                pending.value = attempt
                // 300 ms lets the check get under way before the cancel.
                delay(300)
                attempt.cancel()
                attempt.join()
            }
        }
        assertEquals(0, starts)
        // Cancelling clears the pending job as well as preventing a start.
        assertNull(pending.value)
        assertFalse(CoreServiceManager.isRunning())
    }

    @Test
    fun noWorkingRouteOrAFailedCheckIsReported() {
        // Nothing listens on port 1, so every route check fails and the no-route text is shown.
        runBlocking { connect("http://localhost:1/") }
        assertEquals("В этой сети ни один из выбранных маршрутов не прошёл проверку HTTPS.", status.value)
        // A first connection with readiness unknown asks the account again; without an answer the
        // check fails.
        runBlocking { connect("http://localhost:1/", JSONObject("""{"readiness":{"state":"unknown"}}""")) }
        assertEquals("Не удалось проверить доступ из этой сети. Попробуйте повторить подключение.", status.value)
        // Neither failing run started the service.
        assertEquals(0, starts)
    }
}
