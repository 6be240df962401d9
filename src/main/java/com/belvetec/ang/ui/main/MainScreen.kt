/*
 * Shows the main server list screen by reading the view model's UI state and loading flag, and
 * sends every user intent out through onAction or onNavigate. Deletion flags, the pending share,
 * the pending removal and the search text are kept locally; each confirmation clears its flag
 * before it sends the action. Server groups appear as tabs over a horizontal pager, and two
 * effects keep them in step: the view model's selectedGroupId scrolls the pager, and each settled
 * page is reported back as SelectGroup. Scroll positions are stored per group id in maps shared
 * with every page.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Owns no server data itself: everything shown comes from mainViewModel, and changes happen only
 * through the two callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit
) {
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    val groups = state.groups
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val vpnRunning = state.isRunning
    val status = mainViewModel.formatStatus(state.status)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on vpnRunning, so the effect restarts when the connection starts or stops. While it is
    // running, refreshStats is started each time the screen reaches RESUMED and is cancelled if
    // still active when the screen drops below RESUMED. When it is not running, nothing is
    // launched.
    LaunchedEffect(vpnRunning, lifecycleOwner) {
        if (vpnRunning) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                mainViewModel.refreshStats()
            }
        }
    }
    // Other screens change the stored servers too, so the list reloads them on each resume.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { onAction(MainAction.RefreshGroups) }
    }
    val selectedGuid = state.selectedGuid
    val doubleColumn = state.doubleColumnDisplay
    val requireRemoveConfirmation = state.confirmRemove
    val qrBitmap = state.shareQRCodeBitmap
    val isDark = LocalDarkTheme.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Search state uses rememberSaveable and survives recreation, while the dialog flags below use
    // plain remember and reset to hidden.
    var searchActive by rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var deleteAllVisible by remember { mutableStateOf(false) }
    var deleteDuplicateVisible by remember { mutableStateOf(false) }
    var deleteInvalidVisible by remember { mutableStateOf(false) }
    var pendingRemoveGuid by remember { mutableStateOf<String?>(null) }
    // Holds the guid, the profile and whether the custom share path was chosen; true comes only
    // from onShareCustom.
    var pendingShare by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }
    // Reads confirmRemove from the current composition. When it is set, a removal only records the
    // guid so the confirmation dialog opens. Otherwise RemoveServer is sent at once.
    val requestRemove: (String) -> Unit = { guid ->
        if (requireRemoveConfirmation) {
            pendingRemoveGuid = guid
        } else {
            onAction(MainAction.RemoveServer(guid))
        }
    }
    // Reports at least one page so the pager never has zero pages; with no groups, the content
    // lambda returns before the pager is built.
    val groupPagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })
    // Keyed by group id, so a group keeps its list or grid scroll position when the user pages
    // away and back.
    val listStates = remember { mutableStateMapOf<String, LazyListState>() }
    val gridStates = remember { mutableStateMapOf<String, LazyGridState>() }
    // Forget scroll states of groups that no longer exist
    LaunchedEffect(groups) {
        val validIds = groups.map { it.id }.toSet()
        // retainAll on the keys view removes the matching entries from the state maps.
        listStates.keys.retainAll(validIds)
        gridStates.keys.retainAll(validIds)
    }
    // Keep the pager on the selected group
    LaunchedEffect(groups, state.selectedGroupId) {
        if (groups.isEmpty()) return@LaunchedEffect
        // Falls back to the first page when the selected id is missing. With groups [a, b, c],
        // selecting "b" gives page 1 and an unknown id gives page 0.
        val targetPage = groups.indexOfFirst { it.id == state.selectedGroupId }
            .takeIf { it >= 0 }
            ?: 0
        // Skips the jump while the user is swiping and when the pager already rests on the target,
        // so it does not fight a gesture or repeat a scroll.
        if (!groupPagerState.isScrollInProgress && groupPagerState.settledPage != targetPage) {
            groupPagerState.scrollToPage(targetPage)
        }
    }
    // The collector below is keyed only on the pager state and would otherwise keep the groups
    // list from its first run.
    val currentGroups by rememberUpdatedState(groups)
    // Report the settled page as the selected group
    LaunchedEffect(groupPagerState) {
        // Emits only when a swipe or scroll has settled. Reporting SelectGroup updates
        // selectedGroupId, which the effect above maps back to the same page, so the loop stops.
        // getOrNull covers the single fallback page when there are no groups.
        snapshotFlow { groupPagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                currentGroups.getOrNull(page)?.let { group ->
                    onAction(MainAction.SelectGroup(group.id))
                }
            }
    }

    // Each confirm hides its dialog before sending the action, so the dialog does not show again
    // on the next recomposition.
    MainDialogs(
        deleteAll = deleteAllVisible,
        onDismissDeleteAll = { deleteAllVisible = false },
        onConfirmDeleteAll = {
            deleteAllVisible = false
            onAction(MainAction.RemoveAllServers)
        },
        deleteDuplicate = deleteDuplicateVisible,
        onDismissDeleteDuplicate = { deleteDuplicateVisible = false },
        onConfirmDeleteDuplicate = {
            deleteDuplicateVisible = false
            onAction(MainAction.RemoveDuplicateServers)
        },
        deleteInvalid = deleteInvalidVisible,
        onDismissDeleteInvalid = { deleteInvalidVisible = false },
        onConfirmDeleteInvalid = {
            deleteInvalidVisible = false
            onAction(MainAction.RemoveInvalidServers)
        },
        pendingRemoveGuid = pendingRemoveGuid,
        onDismissRemove = { pendingRemoveGuid = null },
        onConfirmRemove = { guid ->
            pendingRemoveGuid = null
            onAction(MainAction.RemoveServer(guid))
        }
    )

    pendingShare?.let { (guid, item, custom) ->
        ShareMethodDialog(
            guid = guid,
            profile = item,
            custom = custom,
            onDismiss = { pendingShare = null },
            onAction = onAction,
            onRemoveServer = requestRemove
        )
    }

    // Visibility follows the bitmap held in view-model state. Dismissing asks the view model to
    // clear it, and no local flag is changed.
    if (qrBitmap != null) {
        QRCodeDialog(
            bitmap = qrBitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) }
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainDrawerContent(
                drawerState = drawerState,
                onNavigate = { destination ->
                    scope.launch { drawerState.close() }
                    onNavigate(destination)
                }
            )
        }
    ) {
        Scaffold(
            topBar = {
                MainTopBar(
                    isLoading = isLoading,
                    searchActive = searchActive,
                    searchQuery = searchQuery,
                    onSearch = { q ->
                        searchQuery = q
                        onAction(MainAction.Search(q))
                    },
                    onCloseSearch = {
                        searchQuery = ""
                        onAction(MainAction.Search(""))
                        searchActive = false
                    },
                    onSearchActiveChange = { searchActive = it },
                    onOpenDrawer = { scope.launch { drawerState.open() } },
                    onAction = onAction,
                    onMoreAction = { action ->
                        when (action) {
                            // Delete actions only open their confirmation dialogs; every other
                            // menu entry is forwarded straight to onAction.
                            MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                            MainMoreMenuAction.DeleteAll -> deleteAllVisible = true
                            MainMoreMenuAction.DeleteDuplicate -> deleteDuplicateVisible = true
                            MainMoreMenuAction.DeleteInvalid -> deleteInvalidVisible = true
                            MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                            MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                            MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                            MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                            MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                            MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
                        }
                    }
                )
            },
            bottomBar = {
                MainBottomBar(
                    status = status,
                    vpnRunning = vpnRunning,
                    isDark = isDark,
                    onAction = onAction
                )
            },
            floatingActionButton = { },
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets
        ) { padding ->
            if (groups.isEmpty()) return@Scaffold

            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // With no selected server, a setup prompt with a clipboard import button sits
                // above the tabs.
                if (selectedGuid.isNullOrEmpty()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.pilot_setup))
                        Button(onClick = { onAction(MainAction.ImportClipboard) }) { Text("Импорт из буфера обмена") }
                    }
                }

                if (groups.size > 1) {
                    // currentPage can briefly exceed the list after groups shrink; with 2 groups
                    // and the pager still on page 2, the tab index clamps to 1.
                    val visibleTabIndex = groupPagerState.currentPage.coerceIn(0, groups.lastIndex)
                    GroupTabBar(
                        groups = groups,
                        selectedIndex = visibleTabIndex,
                        mainViewModel = mainViewModel,
                        openGroup = { page ->
                            scope.launch {
                                // Only moves the pager; the settled-page collector then sends
                                // SelectGroup.
                                groupPagerState.scrollToPage(page)
                            }
                        }
                    )
                }

                // One page on each side stays composed. Keys use the group id, so a page keeps its
                // state when groups are reordered; the index-based key covers pages that have no
                // group.
                HorizontalPager(
                    state = groupPagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = true,
                    key = { index -> groups.getOrNull(index)?.id ?: "group-page-$index" }
                ) { page ->
                    val pageGroup = groups.getOrNull(page) ?: return@HorizontalPager

                    // The bottom padding leaves 80 dp of space after the last item.
                    GroupPagerPage(
                        groupId = pageGroup.id,
                        mainViewModel = mainViewModel,
                        selectedGuid = selectedGuid,
                        locateTarget = state.locateTarget,
                        doubleColumn = doubleColumn,
                        searchQuery = searchQuery,
                        listStates = listStates,
                        gridStates = gridStates,
                        onSelectServer = { guid -> onAction(MainAction.SelectServer(guid)) },
                        onEditServer = { guid, item -> onAction(MainAction.EditServer(guid, item)) },
                        onShareStandard = { guid, item -> pendingShare = Triple(guid, item, false) },
                        onShareCustom = { guid, item -> pendingShare = Triple(guid, item, true) },
                        onRemoveServer = requestRemove,
                        contentPadding = PaddingValues(bottom = 80.dp)
                    )
                }
            }
        }
    }
}
