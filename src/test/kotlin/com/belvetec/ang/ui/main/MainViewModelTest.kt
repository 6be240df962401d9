/*
 * Drives MainViewModel through onAction and reads the results from uiState, from MMKV and from the
 * clipboard. Imports go through the real clipboard service. Actions that finish in the background
 * are awaited with act(), which waits until isLoading clears, while the other actions are checked
 * right after the call. Local sockets and an HttpServer stand in for reachable and unreachable
 * servers and for a subscription URL.
 */
package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each test, so each test gets a new view model.
     */
    private val vm = MainViewModel(app)
    private val state get() = vm.uiState.value
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * The id defaults to the name, so a link with another name but the same id and port counts as
     * a duplicate in removesAndSortsByTestResults.
     */
    private fun link(name: String, port: Int = 443, id: String = name) = "vless://$id@localhost:$port#$name"

    /**
     * The joined lines are put on the clipboard, and then the import action reads them from it.
     */
    private fun import(vararg lines: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", lines.joinToString("\n")))
        .also { vm.onAction(MainAction.ImportClipboard) }

    /**
     * servers maps a group id to (guid, config) pairs; a group that is not in the map gives an
     * empty list.
     */
    private fun names(group: String = "") = state.servers[group].orEmpty().map { it.second.remarks }

    /**
     * Searches every group and throws if no server has that remark.
     */
    private fun guid(name: String) = state.servers.values.flatten().first { it.second.remarks == name }.first

    private fun act(action: MainAction) {
        vm.onAction(action)
        // The do-while idles the looper at least once even if loading has already ended; it has no
        // timeout.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (vm.isLoading.value)
    }

    @Test
    fun removesAndSortsByTestResults() {
        // open keeps listening, while closed is a port that was free a moment ago and is now shut,
        // so a test connection to it is refused; C uses the default port 443.
        val open = ServerSocket(0)
        val closed = ServerSocket(0).apply { close() }.localPort
        import(link("B", closed), link("A", open.localPort), link("A copy", open.localPort, "A"), link("C"))
        vm.onAction(MainAction.RemoveServer(guid("C")))
        assertEquals(listOf("B", "A", "A copy"), names())
        vm.onAction(MainAction.RemoveDuplicateServers)
        assertEquals(listOf("B", "A"), names())
        // A reaches the open socket and B fails, so sorting puts A first and the invalid-server
        // removal later drops B.
        act(MainAction.TestAllServers)
        vm.onAction(MainAction.SortByTestResults)
        // This reads the stored order instead of the ui state, so the sort must have been saved.
        assertEquals(listOf("A", "B"), MmkvManager.decodeServerList("").map { MmkvManager.decodeServerConfig(it)!!.remarks })
        vm.onAction(MainAction.RemoveInvalidServers)
        assertEquals(listOf("A"), names())
        vm.onAction(MainAction.RemoveAllServers)
        assertTrue(names().isEmpty())
        open.close()
    }

    @Test
    fun importsFromClipboardAndExportsAll() {
        import(link("A"), "not a link", link("B"))
        // The two links are added and "not a link" is counted as unrecognised.
        assertEquals("Добавлено: 2, не распознано: 1", vm.formatStatus(state.status))
        vm.onAction(MainAction.ExportAll)
        // Every exported line must parse back to the stored configs, in the same order.
        val exported = clipboard.primaryClip!!.getItemAt(0).text.lines().map { VlessFmt.parse(it)!! }
        assertEquals(state.servers[""]!!.map { it.second }, exported)
    }

    @Test
    fun selectsAndLocatesServer() {
        MmkvManager.encodeSubscription("s1", SubscriptionItem("Группа", ""))
        // s2 has an empty name, so its group label falls back to the id "s2".
        MmkvManager.encodeSubscription("s2", SubscriptionItem("", ""))
        AngConfigManager.importBatchConfig(link("A") + "\n" + link("B"), "s1", true)
        vm.onAction(MainAction.RefreshGroups)
        assertEquals(setOf(MainGroup("s1", "Группа"), MainGroup("s2", "s2")), state.groups.toSet())
        vm.onAction(MainAction.SelectServer(guid("B")))
        assertEquals(guid("B"), MmkvManager.selectServer)
        vm.onAction(MainAction.SelectGroup("s2"))
        // The selected group is s2, but B lives in s1, so locating switches the group back to s1
        // and sets locateTarget to B.
        vm.onAction(MainAction.LocateSelectedServer)
        assertEquals("s1", state.selectedGroupId)
        assertEquals(guid("B"), state.locateTarget)
        vm.onAction(MainAction.Search("b"))
        // The lowercase query "b" still finds "B".
        assertEquals(listOf("B"), names("s1"))
    }

    @Test
    fun updatesSubscriptionsFromTheirUrls() {
        // The subscription body is the two links, Base64-encoded without line breaks.
        val body = Base64.encode((link("A") + "\n" + link("B")).toByteArray(), Base64.NO_WRAP)
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/sub/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body) } }
        server.start()
        MmkvManager.encodeSubscription("s1", SubscriptionItem("Группа", "http://localhost:${server.address.port}/sub/"))
        AngConfigManager.importBatchConfig(link("old"), "s1", true)
        act(MainAction.UpdateSubscriptions)
        // The subscription's "old" server is gone after the update, so the group ends up with only
        // A and B.
        assertEquals(listOf("A", "B"), names("s1"))
        server.stop(0)
    }

    @Test
    fun followsTheServiceBroadcasts() {
        fun send(key: Int, content: java.io.Serializable) {
            // The keys are checked by their effects: 31 sets isRunning, 61 carries a connection
            // test result, 32 carries a failure message, and 41 clears isRunning.
            app.sendBroadcast(Intent("app.vpnbox.pilot.action.activity").putExtra("key", key).putExtra("content", content))
            // The looper is idled so the receiver has handled the broadcast before the next
            // assertion.
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(31, "")
        assertTrue(state.isRunning)
        send(61, ConnectionTestResult(120, "", "DE", null))
        assertEquals(120L, (state.status as MainStatus.ConnectionTest).result?.delayMillis)
        send(32, "no config")
        assertEquals(MainStatus.Failed("no config"), state.status)
        send(41, "")
        assertFalse(state.isRunning)
    }
}
