/*
 * Builds the parts of the server list screen: top and bottom bars, drawer, group tabs, a page of
 * server cards for each group, and the confirm, share and edit dialogs. The parts read the state
 * they are given or collect MainViewModel.uiState, and pass user intent back through callbacks or
 * MainAction values rather than changing servers themselves. Editing works on a copy of the
 * ProfileItem held in dialog state, and that copy reaches onEditServer only when the person saves.
 * Scroll states live in maps keyed by group id that the caller owns, so each group keeps its own
 * position.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

/**
 * Shared by every deletion prompt. The confirm button does not dismiss, so onConfirm must also
 * close the dialog if it should go away.
 */
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    text = { Text(text) },
    confirmButton = { TextButton(onConfirm) { Text("Удалить") } },
    dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
)

/**
 * Each flag shows its own prompt independently, so several prompts can be composed at once if
 * several flags are set.
 */
@Composable
fun MainDialogs(
    deleteAll: Boolean, onDismissDeleteAll: () -> Unit, onConfirmDeleteAll: () -> Unit,
    deleteDuplicate: Boolean, onDismissDeleteDuplicate: () -> Unit, onConfirmDeleteDuplicate: () -> Unit,
    deleteInvalid: Boolean, onDismissDeleteInvalid: () -> Unit, onConfirmDeleteInvalid: () -> Unit,
    pendingRemoveGuid: String?, onDismissRemove: () -> Unit, onConfirmRemove: (String) -> Unit,
) {
    if (deleteAll) ConfirmDialog("Удалить все серверы группы?", onDismissDeleteAll, onConfirmDeleteAll)
    if (deleteDuplicate) ConfirmDialog("Удалить повторяющиеся серверы?", onDismissDeleteDuplicate, onConfirmDeleteDuplicate)
    if (deleteInvalid) ConfirmDialog("Удалить серверы, не прошедшие проверку?", onDismissDeleteInvalid, onConfirmDeleteInvalid)
    // The guid comes from pendingRemoveGuid at composition, so the server removed is the one the
    // prompt was shown for.
    pendingRemoveGuid?.let { ConfirmDialog("Удалить сервер?", onDismissRemove) { onConfirmRemove(it) } }
}

// A custom profile is shared as its whole config, which is too long for a QR code.
@Composable
fun ShareMethodDialog(
    guid: String, profile: ProfileItem, custom: Boolean, onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit, onRemoveServer: (String) -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(profile.remarks) },
    text = {
        Column {
            // choose wraps an action so the dialog is dismissed first and the action runs after.
            // For example, choose { onRemoveServer(guid) } gives a click handler that calls
            // onDismiss and then onRemoveServer.
            val choose = { run: () -> Unit -> { onDismiss(); run() } }
            // The second argument of Share is true for the QR button and false for the clipboard
            // button below.
            if (!custom) TextButton(choose { onAction(MainAction.Share(guid, true)) }) { Text("QR-код") }
            TextButton(choose { onAction(MainAction.Share(guid, false)) }) { Text("Копировать в буфер") }
            // Removal goes through onRemoveServer, not through a MainAction.
            TextButton(choose { onRemoveServer(guid) }) { Text("Удалить") }
        }
    },
    confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
)

/**
 * Both items pass false as selected, so neither is highlighted. The chosen destination goes
 * straight to onNavigate.
 */
@Composable
fun MainDrawerContent(drawerState: DrawerState, onNavigate: (MainDestination) -> Unit) = ModalDrawerSheet {
    Text("VPNBox", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    NavigationDrawerItem({ Text("Главная") }, false, { onNavigate(MainDestination.Customer) })
    NavigationDrawerItem({ Text("Обновление приложения") }, false, { onNavigate(MainDestination.AppUpdate) })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    isLoading: Boolean, searchActive: Boolean, searchQuery: String, onSearch: (String) -> Unit,
    onCloseSearch: () -> Unit, onSearchActiveChange: (Boolean) -> Unit, onOpenDrawer: () -> Unit,
    onAction: (MainAction) -> Unit, onMoreAction: (MainMoreMenuAction) -> Unit,
) = Column {
    // Local to the top bar. Every menu entry sets it back to false before running its action, and
    // so does a dismiss.
    var menuOpen by remember { mutableStateOf(false) }
    // In search mode the title becomes a single-line field and the navigation icon closes search
    // instead of opening the drawer. The search action is hidden in that mode, while the add and
    // overflow actions stay in both modes.
    TopAppBar(
        title = {
            if (searchActive) TextField(searchQuery, onSearch, singleLine = true, placeholder = { Text("Поиск") })
            else Text("Серверы")
        },
        navigationIcon = {
            if (searchActive) IconButton(onCloseSearch, content = ArrowBackIcon) else IconButton(onOpenDrawer, content = MenuIcon)
        },
        actions = {
            if (!searchActive) IconButton({ onSearchActiveChange(true) }, content = SearchIcon)
            IconButton({ onAction(MainAction.ImportClipboard) }, content = AddIcon)
            IconButton({ menuOpen = true }, content = MoreIcon)
            DropdownMenu(menuOpen, { menuOpen = false }) {
                // One entry for each MainMoreMenuAction constant, in declaration order, labelled
                // by its label.
                MainMoreMenuAction.entries.forEach {
                    DropdownMenuItem({ Text(it.label) }, { menuOpen = false; onMoreAction(it) })
                }
            }
        },
    )
    // Sits below the app bar in the same Column and takes no space when nothing is loading.
    if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
}

// Tapping the status line tests the running connection.
@Composable
fun MainBottomBar(status: String, vpnRunning: Boolean, isDark: Boolean, onAction: (MainAction) -> Unit) = BottomAppBar {
    // weight(1f) gives the status text the width left beside the button, capped at two lines.
    Text(status, Modifier.weight(1f).clickable { onAction(MainAction.TestConnection) }.padding(horizontal = 8.dp), maxLines = 2)
    // The shade follows the theme flag and is used only while the VPN runs.
    val running = if (isDark) Color(0xFF2E7D32) else Color(0xFF43A047)
    // One button both starts and stops. MainActivity maps ToggleService to its toggle, which
    // decides between the two from the running state.
    Button(
        { onAction(MainAction.ToggleService) },
        colors = if (vpnRunning) ButtonDefaults.buttonColors(containerColor = running) else ButtonDefaults.buttonColors(),
    ) { Text(if (vpnRunning) "Остановить" else "Запустить") }
}

@Composable
fun GroupTabBar(groups: List<MainGroup>, selectedIndex: Int, mainViewModel: MainViewModel, openGroup: (Int) -> Unit) {
    // Reads the same servers map that the pages list, so a tab's count matches its page. A group
    // missing from the map counts as 0.
    val servers = mainViewModel.uiState.collectAsStateWithLifecycle().value.servers
    // An edgePadding of 0 lets the first tab start at the row's edge.
    ScrollableTabRow(selectedIndex, edgePadding = 0.dp) {
        groups.forEachIndexed { i, g ->
            Tab(i == selectedIndex, { openGroup(i) }, text = { Text("${g.name} (${servers[g.id].orEmpty().size})") })
        }
    }
}

@Composable
fun GroupPagerPage(
    groupId: String, mainViewModel: MainViewModel, selectedGuid: String?, locateTarget: String?, doubleColumn: Boolean,
    searchQuery: String, listStates: SnapshotStateMap<String, LazyListState>, gridStates: SnapshotStateMap<String, LazyGridState>,
    onSelectServer: (String) -> Unit, onEditServer: (String, ProfileItem) -> Unit, onShareStandard: (String, ProfileItem) -> Unit,
    onShareCustom: (String, ProfileItem) -> Unit, onRemoveServer: (String) -> Unit, contentPadding: PaddingValues,
) {
    // Collected with the lifecycle, so updates pause while the screen is below STARTED.
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    // The view model has already applied the search.
    val rows = state.servers[groupId].orEmpty()
    // Holds the guid and profile being edited, or null when no dialog is open. It is remembered by
    // this page alone.
    var editing by remember { mutableStateOf<Pair<String, ProfileItem>?>(null) }
    // Saving calls onEditServer with the guid and the edited copy, then clears the state. A
    // dismiss only clears it.
    editing?.let { (guid, item) -> EditServerDialog(item, { editing = null }) { onEditServer(guid, it); editing = null } }
    // The note appears only with a non-empty query. An empty group with no search shows a blank
    // page.
    if (rows.isEmpty() && searchQuery.isNotEmpty()) Text("Ничего не найдено", Modifier.padding(16.dp))
    // One row builder serves both layouts. A CUSTOM profile uses onShareCustom and any other type
    // uses onShareStandard. The delay is looked up by guid and is null when the map has no entry.
    val row: @Composable (Pair<String, ProfileItem>) -> Unit = { (guid, item) ->
        val share = if (item.configType == EConfigType.CUSTOM) onShareCustom else onShareStandard
        ServerRow(item, guid == selectedGuid, state.delays[guid], { onSelectServer(guid) }, { editing = guid to item }, { share(guid, item) }) { onRemoveServer(guid) }
    }
    // Gives -1 when locateTarget is null or not in this group, and then the effects below do not
    // scroll. For example, rows with guids a, b, c and target c give 2.
    val target = rows.indexOfFirst { it.first == locateTarget }
    // Chooses a two-column grid or a single list. Each layout keeps its own state map, so a scroll
    // position does not carry over between them.
    if (doubleColumn) {
        // The state is created the first time a group is shown and reused after that, so the
        // group's scroll position survives a recreated page.
        val grid = gridStates.getOrPut(groupId) { LazyGridState() }
        // Keyed on locateTarget alone, so it scrolls when the target changes, not on every
        // recomposition.
        LaunchedEffect(locateTarget) { if (target >= 0) grid.animateScrollToItem(target) }
        // Items are keyed by guid, so a row keeps its identity when the list reorders.
        LazyVerticalGrid(GridCells.Fixed(2), state = grid, contentPadding = contentPadding) { items(rows, { it.first }) { row(it) } }
    } else {
        val list = listStates.getOrPut(groupId) { LazyListState() }
        LaunchedEffect(locateTarget) { if (target >= 0) list.animateScrollToItem(target) }
        LazyColumn(state = list, contentPadding = contentPadding) { items(rows, { it.first }) { row(it) } }
    }
}

/**
 * Only the Column selects the server. The buttons sit outside it, so tapping one does not select
 * too.
 */
@Composable
private fun ServerRow(
    item: ProfileItem, selected: Boolean, delay: Long?, onSelect: () -> Unit,
    onEdit: () -> Unit, onShare: () -> Unit, onRemove: () -> Unit,
) = Card(
    Modifier.fillMaxWidth().padding(4.dp),
    colors = if (selected) CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(8.dp)) {
        // A profile without remarks is titled by its server address.
        Text(item.remarks.ifEmpty { item.server }, style = MaterialTheme.typography.titleSmall)
        // No delay shows nothing after the address and port, a negative delay shows no answer, and
        // any other value shows milliseconds. For example, 120 gives «120 мс».
        Text("${item.server}:${item.serverPort}  " + when { delay == null -> ""; delay < 0 -> "нет ответа"; else -> "$delay мс" })
    }
    Row {
        TextButton(onEdit) { Text("Изменить") }
        TextButton(onShare) { Text("Поделиться") }
        TextButton(onRemove) { Text("Удалить") }
    }
}

/**
 * A field is a label, a getter, and a setter that returns a changed copy of the ProfileItem.
 */
private typealias Field = Triple<String, (ProfileItem) -> String, (ProfileItem, String) -> ProfileItem>

/**
 * Fields for standard profiles, in the order they appear in the edit dialog.
 */
private val vlessFields: List<Field> = listOf(
    Field("Название", { it.remarks }, { p, v -> p.copy(remarks = v) }),
    Field("Адрес", { it.server }, { p, v -> p.copy(server = v) }),
    Field("Порт", { it.serverPort }, { p, v -> p.copy(serverPort = v) }),
    Field("ID", { it.password }, { p, v -> p.copy(password = v) }),
    Field("Flow", { it.flow }, { p, v -> p.copy(flow = v) }),
    Field("Сеть", { it.network }, { p, v -> p.copy(network = v) }),
    Field("Host", { it.host }, { p, v -> p.copy(host = v) }),
    Field("Path", { it.path }, { p, v -> p.copy(path = v) }),
    Field("gRPC serviceName", { it.serviceName }, { p, v -> p.copy(serviceName = v) }),
    Field("Безопасность", { it.security }, { p, v -> p.copy(security = v) }),
    Field("SNI", { it.sni }, { p, v -> p.copy(sni = v) }),
    Field("Fingerprint", { it.fingerprint }, { p, v -> p.copy(fingerprint = v) }),
    Field("Public key", { it.publicKey }, { p, v -> p.copy(publicKey = v) }),
    Field("Short ID", { it.shortId }, { p, v -> p.copy(shortId = v) }),
)

/**
 * A custom profile edits only its name, the first entry of vlessFields, and its whole config. A
 * null customConfig shows as empty.
 */
private val customFields: List<Field> = listOf(
    vlessFields[0],
    Field("Конфигурация", { it.customConfig.orEmpty() }, { p, v -> p.copy(customConfig = v) }),
)

@Composable
private fun EditServerDialog(item: ProfileItem, onDismiss: () -> Unit, onSave: (ProfileItem) -> Unit) {
    // remember has no key, so the dialog keeps its edits even if item changes while it is open. It
    // starts from the item passed at first composition.
    var edited by remember { mutableStateOf(item) }
    // Each keystroke replaces edited with a new copy built by that field's setter. onSave receives
    // the latest copy, and a dismiss saves nothing. The field set is chosen from the original
    // item's type.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                (if (item.configType == EConfigType.CUSTOM) customFields else vlessFields).forEach { (label, get, set) ->
                    OutlinedTextField(get(edited), { edited = set(edited, it) }, label = { Text(label) })
                }
            }
        },
        confirmButton = { TextButton({ onSave(edited) }) { Text("Сохранить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
