/*
 * Holds the main screen's state and carries out its actions. It reads groups and servers from
 * MmkvManager into one MainUiState flow, talks to the VPN service only through broadcasts kept
 * inside this package, and measures server delays on the IO dispatcher. Screens send MainAction
 * values to onAction, which changes storage or state and, unless a branch returns early, ends with
 * refresh, so the stored effect shows in the next state. Long actions go through work, which
 * raises isLoading and refreshes again when they finish. The broadcast receiver writes service
 * answers into the same state, and refreshStats adds the traffic line for as long as the caller
 * keeps it running.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.LogUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A server group. id is either a subscription id or the empty id, which refresh uses for servers
 * that belong to no subscription.
 */
data class MainGroup(val id: String, val name: String)

/**
 * Snapshot the screen draws from. delays maps a server guid to milliseconds, with -1 for a failed
 * probe. refresh rebuilds groups, servers and the settings flags but copies over delays, status
 * and traffic, so those survive every refresh.
 */
data class MainUiState(
    val isRunning: Boolean = false,
    val groups: List<MainGroup> = emptyList(),
    // Each group's servers that match the search, in stored order.
    val servers: Map<String, List<Pair<String, ProfileItem>>> = emptyMap(),
    val delays: Map<String, Long> = emptyMap(),
    val status: MainStatus = MainStatus.Stopped,
    val selectedGuid: String? = null,
    val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = true,
    val shareQRCodeBitmap: Bitmap? = null,
    val selectedGroupId: String? = null,
    val locateTarget: String? = null,
    val traffic: String = "",
)

/**
 * What the status line shows. formatStatus turns each case into text, and ConnectionTest carries a
 * null result when the broadcast content was not a ConnectionTestResult.
 */
sealed interface MainStatus {
    data object Stopped : MainStatus
    data object Started : MainStatus
    data object Testing : MainStatus
    data class Failed(val message: String) : MainStatus
    data class Info(val message: String) : MainStatus
    data class ConnectionTest(val result: ConnectionTestResult?) : MainStatus
}

// The service names it delayMs, the screens delayMillis: one value.
val ConnectionTestResult.delayMillis: Long get() = delayMs

/**
 * Every request the screen can send to onAction, which handles each case in one branch.
 */
sealed interface MainAction {
    data class RemoveServer(val guid: String) : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object RestartService : MainAction
    data object ToggleService : MainAction
    data object TestConnection : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data object SortByTestResults : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object UpdateSubscriptions : MainAction
    data class Search(val query: String) : MainAction
    data class SelectGroup(val id: String) : MainAction
    data class Share(val guid: String, val qrCode: Boolean) : MainAction
    data object DismissQRCodeDialog : MainAction
    data object ImportClipboard : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class EditServer(val guid: String, val item: ProfileItem) : MainAction
    data object RefreshGroups : MainAction
}

/**
 * Entries of the overflow menu, each with the label shown to the user.
 */
enum class MainMoreMenuAction(val label: String) {
    RestartService("Перезапустить службу"), DeleteAll("Удалить все"), DeleteDuplicate("Удалить повторы"),
    DeleteInvalid("Удалить нерабочие"), ExportAll("Экспорт всех в буфер"), LocateSelected("Найти выбранный"),
    SortByTestResults("Сортировать по задержке"), TestAll("Проверить все (TCP)"),
    TestAllRealPing("Проверить все (реальная задержка)"), UpdateSubscriptions("Обновить подписки")
}

// Only the screens this program holds.
enum class MainDestination { Customer, AppUpdate }

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app get() = getApplication<Application>()
    private val state = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = state
    /**
     * isLoading is true while a work block runs.
     */
    private val loading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = loading
    /**
     * The search text is kept outside the state and only takes effect when refresh filters the
     * servers.
     */
    private var query = ""

    // The service's answers: running state, start and stop, delay results.
    private val receiver = object : BroadcastReceiver() {
        // Maps the key extra to state. Keys 11 and 31 set running, and 12 and 41 set stopped and
        // clear the traffic text. Key 32 sets stopped with the content string as the failure
        // message, or an empty message when the content is not a string. Key 61 stores the test
        // result. Any other key, or a null intent, leaves the state unchanged.
        override fun onReceive(context: Context?, intent: Intent?) {
            val content = intent?.getSerializableExtra("content")
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> state.update { it.copy(isRunning = true, status = MainStatus.Started) }
                12, 41 -> state.update { it.copy(isRunning = false, status = MainStatus.Stopped, traffic = "") }
                32 -> state.update { it.copy(isRunning = false, status = MainStatus.Failed((content as? String).orEmpty())) }
                61 -> state.update { it.copy(status = MainStatus.ConnectionTest(content as? ConnectionTestResult)) }
            }
        }
    }

    init {
        // Storage is opened first because refresh, at the end of init, reads it.
        MmkvManager.init(application)
        // The receiver is registered before the first request to the service, so a reply to that
        // request can be received; as not exported, it gets no broadcasts from other apps.
        ContextCompat.registerReceiver(application, receiver, IntentFilter("app.vpnbox.pilot.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED)
        sendService(1)
        refresh()
    }

    /**
     * Unregisters the receiver that init registered, so it does not outlive the view model.
     */
    override fun onCleared() {
        app.unregisterReceiver(receiver)
    }

    /**
     * setPackage keeps the broadcast inside this app; the service gets only the integer key.
     */
    private fun sendService(key: Int) =
        app.sendBroadcast(Intent("app.vpnbox.pilot.action.service").setPackage(app.packageName).putExtra("key", key))

    /**
     * Started appends the current traffic text, and trim removes the trailing space while traffic
     * is still empty. A ConnectionTest with a delay of 0 or more shows the delay, country and
     * address, a negative delay shows the error message, and a null result shows the plain
     * no-connection text.
     */
    fun formatStatus(status: MainStatus): String = when (status) {
        MainStatus.Stopped -> "Не подключено"
        MainStatus.Started -> "Подключено, нажмите для проверки ${state.value.traffic}".trim()
        MainStatus.Testing -> "Проверка…"
        is MainStatus.Failed -> "Ошибка: ${status.message}"
        is MainStatus.Info -> status.message
        is MainStatus.ConnectionTest -> status.result?.let {
            if (it.delayMs >= 0) "Задержка ${it.delayMs} мс ${it.ipCountryCode.orEmpty()} ${it.ipAddress.orEmpty()}".trim()
            else "Нет соединения: ${it.errorMessage}"
        } ?: "Нет соединения"
    }

    // Runs while the screen is resumed; the caller cancels it.
    suspend fun refreshStats() {
        // Each pass reads all outbound stats off the main thread, sums the bytes per direction and
        // integer-divides by 1024, so 3000 uplink bytes show as 2 КБ. The loop repeats once a
        // second until the calling coroutine is cancelled.
        while (true) {
            val stats = withContext(Dispatchers.IO) { CoreServiceManager.queryAllOutboundTrafficStats() }
            fun sum(direction: String) = stats.filter { it.direction == direction }.sumOf { it.bytes } / 1024
            state.update { it.copy(traffic = "↑ ${sum("uplink")} КБ ↓ ${sum("downlink")} КБ") }
            delay(1_000)
        }
    }

    /**
     * Does nothing unless the service is running; otherwise it shows Testing and sends key 6 to
     * the service.
     */
    fun testCurrentServerRealPing() {
        if (!state.value.isRunning) return
        state.update { it.copy(status = MainStatus.Testing) }
        sendService(6)
    }

    /**
     * Guids of the selected group. With no group selected, the empty id is read, which is the
     * group of servers outside any subscription.
     */
    private fun groupGuids() = MmkvManager.decodeServerList(state.value.selectedGroupId.orEmpty())

    private fun info(text: String) = state.update { it.copy(status = MainStatus.Info(text)) }

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Runs block in viewModelScope with isLoading raised. Any Exception is logged and shown as an
     * Info status instead of propagating, and finally refreshes, so partial storage changes still
     * appear.
     */
    private fun work(block: suspend () -> Unit) = viewModelScope.launch {
        loading.value = true
        try {
            block()
        } catch (e: Exception) {
            LogUtil.e("app.vpnbox.pilot", "Main: action failed", e)
            info("Ошибка: ${e.message}")
        } finally {
            loading.value = false
            refresh()
        }
    }

    /**
     * Shows Testing, then runs every probe at once on the IO dispatcher and waits for all of them;
     * a probe that throws counts as -1. Results are merged into delays and replace older values
     * for the same guids. The summary counts results of 0 or more as working, so 120, -1 and 40
     * give 3 checked, 2 working.
     */
    private suspend fun measure(guids: List<String>, probe: (String) -> Long) {
        state.update { it.copy(status = MainStatus.Testing) }
        val results = withContext(Dispatchers.IO) {
            guids.map { guid -> async { guid to runCatching { probe(guid) }.getOrDefault(-1L) } }.awaitAll()
        }
        state.update { it.copy(delays = it.delays + results) }
        info("Проверено: ${results.size}, работают: ${results.count { it.second >= 0 }}")
    }

    /**
     * Deletes each guid from storage and reports how many were in the list; the list is not
     * checked against what was stored.
     */
    private fun removeAll(guids: List<String>) {
        guids.forEach(MmkvManager::removeServer)
        info("Удалено: ${guids.size}")
    }

    /**
     * Handles one action on the caller's thread and then refreshes. Branches that return early
     * skip that refresh: a located server with no subscription id, and a share of a missing
     * server. Branches run through work refresh again when their coroutine ends.
     */
    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.RemoveServer -> removeAll(listOf(action.guid))
            MainAction.RemoveAllServers -> removeAll(groupGuids())
            // A copy differing only in its name counts as the same server.
            MainAction.RemoveDuplicateServers -> {
                // seen holds each config with its remarks blanked. filterNot keeps the guids whose
                // add fails, that is the later copies, so the first server of each duplicate set
                // stays.
                val seen = mutableSetOf<ProfileItem?>()
                removeAll(groupGuids().filterNot { seen.add(MmkvManager.decodeServerConfig(it)?.copy(remarks = "")) })
            }
            // Only servers with a recorded negative delay are removed; untested ones default to 0
            // and stay.
            MainAction.RemoveInvalidServers -> removeAll(groupGuids().filter { (state.value.delays[it] ?: 0L) < 0 })
            MainAction.RestartService -> sendService(5)
            // MainActivity's toggle starts and stops the service; it asks for the VPN consent first.
            MainAction.ToggleService -> Unit
            MainAction.TestConnection -> testCurrentServerRealPing()
            MainAction.ExportAll -> {
                // Reads every stored server across all groups, but only VLESS entries become
                // links; the others are skipped and not counted.
                val links = MmkvManager.decodeAllServerList().mapNotNull { guid ->
                    MmkvManager.decodeServerConfig(guid)?.takeIf { it.configType == EConfigType.VLESS }?.let(VlessFmt::toUri)
                }
                clipboard().setPrimaryClip(ClipData.newPlainText("servers", links.joinToString("\n")))
                info("В буфер: ${links.size}")
            }
            // Switches to the selected server's group and sets locateTarget for the screen. With
            // no selection nothing changes, and a config with no subscription id returns before
            // refresh.
            MainAction.LocateSelectedServer -> MmkvManager.selectServer?.let { guid ->
                val group = MmkvManager.decodeServerConfig(guid)?.subscriptionId ?: return
                state.update { it.copy(selectedGroupId = group, locateTarget = guid) }
            }
            // Stored order follows the results: a re-saved server goes to the end of its list.
            MainAction.SortByTestResults -> {
                val delays = state.value.delays
                // Failed and untested servers sort last through Long.MAX_VALUE, and sortedBy is
                // stable, so ties keep their stored order. Each config is removed and written back
                // in the new order: delays A 120, B -1 and C 40 are stored as C, A, B.
                groupGuids().sortedBy { delays[it]?.takeIf { d -> d >= 0 } ?: Long.MAX_VALUE }.forEach { guid ->
                    MmkvManager.decodeServerConfig(guid)?.let { MmkvManager.removeServer(guid); MmkvManager.encodeServerConfig(guid, it) }
                }
            }
            MainAction.TestAllServers -> work {
                measure(groupGuids()) { guid ->
                    val p = MmkvManager.decodeServerConfig(guid)!!
                    // Times a TCP connect in milliseconds with a 3-second timeout. A missing
                    // config or a failed connect throws, and measure records -1.
                    val start = System.nanoTime()
                    Socket().use { it.connect(InetSocketAddress(p.server, p.serverPort.toInt()), 3_000) }
                    (System.nanoTime() - start) / 1_000_000
                }
            }
            // Builds a speed-test config for each server and lets the native core time a request
            // to the configured URL. A config with a false status counts as -1 and is not probed.
            MainAction.TestRealAllServers -> work {
                val url = SettingsManager.getDelayTestUrl()
                measure(groupGuids()) { guid ->
                    val config = CoreConfigManager.getV2rayConfig4Speedtest(app, guid)
                    if (config.status) CoreNativeManager.measureOutboundDelay(config.content, url) else -1L
                }
            }
            MainAction.UpdateSubscriptions -> work {
                val counts = withContext(Dispatchers.IO) {
                    // Fetches each subscription's URL and replaces its servers, because append is
                    // false; counts holds the first value of each import's pair. An exception from
                    // any one subscription ends the whole update, and work shows it as the error
                    // status.
                    MmkvManager.decodeSubscriptions().map { (id, item) ->
                        val text = URL(item.url).readText().trim()
                        // Subscriptions are either plain links or base64 of them.
                        val links = if ("://" in text) text else String(Base64.decode(text, Base64.DEFAULT))
                        AngConfigManager.importBatchConfig(links, id, false).first
                    }
                }
                info("Подписки обновлены: ${counts.size}, серверов: ${counts.sum()}")
            }
            is MainAction.Search -> query = action.query
            is MainAction.SelectGroup -> state.update { it.copy(selectedGroupId = action.id) }
            is MainAction.Share -> {
                // CUSTOM profiles share their raw customConfig and all others their VLESS link.
                // With qrCode the bitmap goes into state for the dialog; without it the text goes
                // to the clipboard.
                val p = MmkvManager.decodeServerConfig(action.guid) ?: return
                val text = if (p.configType == EConfigType.CUSTOM) p.customConfig.orEmpty() else VlessFmt.toUri(p)
                if (action.qrCode) state.update { it.copy(shareQRCodeBitmap = qrCode(text)) }
                else clipboard().setPrimaryClip(ClipData.newPlainText("server", text))
            }
            // Clearing the bitmap closes the QR dialog.
            MainAction.DismissQRCodeDialog -> state.update { it.copy(shareQRCodeBitmap = null) }
            MainAction.ImportClipboard -> {
                // Reads the first clip item as text, or an empty string when the clipboard is
                // empty, and appends its links to the selected group. The pair holds the added and
                // the unrecognised counts.
                val text = clipboard().primaryClip?.getItemAt(0)?.coerceToText(app)?.toString().orEmpty()
                val (added, refused) = AngConfigManager.importBatchConfig(text, state.value.selectedGroupId.orEmpty(), true)
                info("Добавлено: $added, не распознано: $refused")
            }
            is MainAction.SelectServer -> {
                // Stores the selection. Key 5 is the same request that RestartService sends.
                MmkvManager.selectServer = action.guid
                // The running core switches to the new server.
                if (state.value.isRunning) sendService(5)
            }
            is MainAction.EditServer -> MmkvManager.encodeServerConfig(action.guid, action.item)
            // Does nothing itself; the refresh after the when reloads everything.
            MainAction.RefreshGroups -> {}
        }
        refresh()
    }

    // Reloads groups, servers and settings from storage.
    private fun refresh() {
        val subs = MmkvManager.decodeSubscriptions()
        // Servers without a subscription get a group of their own, also the place of a first import.
        val own = MmkvManager.decodeServerList("").isNotEmpty() || subs.isEmpty()
        // The group of servers outside any subscription comes first when shown. A subscription
        // without remarks is named by its id.
        val groups = listOf(MainGroup("", "Мои серверы")).filter { own } + subs.map { (id, item) -> MainGroup(id, item.remarks.ifEmpty { id }) }
        // Guids whose config no longer decodes are dropped. The search matches remarks or server
        // address, ignoring case, and an empty query keeps all servers.
        val servers = groups.associate { g ->
            g.id to MmkvManager.decodeServerList(g.id).mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { guid to it } }
                .filter { query.isEmpty() || it.second.remarks.contains(query, true) || it.second.server.contains(query, true) }
        }
        // The previous group stays selected while it still exists; otherwise the first group is
        // chosen, or null when there are none. Double column is on only for the exact string true,
        // and confirm-remove is off only for the exact string false, so unset settings give false
        // and true.
        state.update {
            it.copy(
                groups = groups, servers = servers, selectedGuid = MmkvManager.selectServer,
                selectedGroupId = it.selectedGroupId?.takeIf { id -> groups.any { g -> g.id == id } } ?: groups.firstOrNull()?.id,
                doubleColumnDisplay = MmkvManager.decodeSettingsString("pref_double_column_display") == "true",
                confirmRemove = MmkvManager.decodeSettingsString("pref_confirm_remove") != "false",
            )
        }
    }

    /**
     * Encodes a 512 by 512 QR matrix and copies it row by row into ARGB pixels. Index i maps to
     * column i % width and row i / width, so with a width of 512, index 513 is (1, 1).
     */
    private fun qrCode(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        val pixels = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
    }
}
