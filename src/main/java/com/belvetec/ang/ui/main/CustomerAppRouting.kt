/*
 * Shows a settings card with the number of package ids stored by CustomerAppRouting, and opens a
 * dialog for editing that set. The dialog loads the installed apps on the IO dispatcher, filters
 * them by a search query and keeps a working selection. The selection reaches CustomerAppRouting
 * only when Save succeeds. After that, savedPackages is replaced, so the card's count updates.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CustomerAppRoutingSetting() {
    val context = LocalContext.current
    var isDialogShown by rememberSaveable { mutableStateOf(false) }
    // This is read once, when the card first enters composition, and is replaced only after a
    // successful save.
    var savedPackages by remember { mutableStateOf(CustomerAppRouting.requested()) }
    Card(
        onClick = { isDialogShown = true },
        modifier = Modifier.fillMaxWidth()
    ) {
        ListItem(
            headlineContent = { Text("Приложения мимо VPN") },
            supportingContent = {
                CustomerText(
                    if (savedPackages.isEmpty()) {
                        "Все приложения используют VPN"
                    } else {
                        // The placeholder {0} receives the set size, so three saved packages
                        // produce the count 3.
                        LocalCustomerStrings.current.format("Исключений: {0}", savedPackages.size)
                    }
                )
            },
            trailingContent = { Icon(Icons.Default.Edit, null) }
        )
    }
    // The early return keeps the dialog's state below out of composition while the dialog is
    // closed. Reopening therefore starts again from savedPackages, and Cancel discards any unsaved
    // selection.
    if (!isDialogShown) return

    // The working copy starts from the saved set and stays an ArrayList so that rememberSaveable
    // can keep it.
    var selected by rememberSaveable { mutableStateOf(ArrayList(savedPackages)) }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means the app list is still loading, or that loading failed.
    var packages by remember { mutableStateOf<List<ListedPackage>?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // The effect runs each time the dialog opens and is cancelled when it closes. Only
    // SecurityException is caught; any other failure is not handled here.
    LaunchedEffect(context) {
        try {
            packages = withContext(Dispatchers.IO) { loadPackages(context, savedPackages) }
        } catch (_: SecurityException) {
            problem = "Android не разрешил прочитать список приложений."
        }
    }
    AlertDialog(
        onDismissRequest = { isDialogShown = false },
        confirmButton = {
            TextButton(
                onClick = {
                    if (CustomerAppRouting.save(selected.toSet())) {
                        savedPackages = selected.toSet()
                        isDialogShown = false
                    } else {
                        problem = "Не удалось сохранить изменения. Повторите позже."
                    }
                },
                enabled = packages != null
            ) { CustomerText("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = { isDialogShown = false }) { CustomerText("Отмена") }
        },
        title = { Text("Приложения мимо VPN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomerText("Выбранные приложения будут выходить в интернет напрямую. Изменения вступят в силу, когда вы снова нажмёте «Подключить».")
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Поиск") },
                    singleLine = true
                )
                // The delegated state is copied into a local so it can be smart-cast after the
                // null check.
                val loaded = packages
                // After a SecurityException, the bar is hidden. Packages stays null, so Save stays
                // disabled.
                if (loaded == null && problem == null) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (loaded != null) {
                    // An empty query matches every app, because contains("") is true.
                    val visible = loaded.filter {
                        it.label.contains(query, ignoreCase = true) ||
                            it.id.contains(query, ignoreCase = true)
                    }
                    if (visible.isEmpty()) CustomerText("Приложений не найдено")
                    LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                        // Keying by id keeps rows stable while filtering. LazyColumn needs each id
                        // to be unique.
                        items(visible.size, key = { visible[it].id }) { index ->
                            PackageItem(visible, selected, index)
                        }
                    }
                }
                if (selected.isNotEmpty()) {
                    // Only the working selection is cleared; the stored set changes only through
                    // Save.
                    TextButton(onClick = { selected = ArrayList() }) { Text("Сбросить") }
                }
                // A save error stays visible until the dialog leaves composition.
                problem?.let { message ->
                    CustomerText(message, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
