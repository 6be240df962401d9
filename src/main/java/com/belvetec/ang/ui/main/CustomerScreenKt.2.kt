package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loads the account and, while access is granted, imports the route catalog as a new subscription group.
private suspend fun refresh(
    prefs: SharedPreferences,
    model: MainViewModel,
    stopVpn: () -> Unit,
    routeBuild: Long,
    host: MutableState<String>,
    account: MutableState<JSONObject?>,
    syncJob: MutableState<Job?>,
    routeItems: MutableState<Map<String, List<String>>>,
    syncing: MutableState<Boolean>,
    routeFilter: MutableState<String>,
) {
    val data = call(
        "account?catalog=true&catalogFormat=2",
        host.value,
    )
    account.value = data
    val enabled = data.getBoolean("active")
    prefs.edit()
        .putLong("expiresAt", data.optLong("expiresAt"))
        .putBoolean("accessDenied", !enabled).apply()
    if (!enabled) {
        syncJob.value?.cancel()
        routeItems.value = emptyMap()
        if ((model.uiState.value as MainUiState).isRunning) stopVpn()
        return
    }
    val access = data.optString("access")
    if (access.isBlank() || syncJob.value != null || (model.uiState.value as MainUiState).isRunning || syncing.value) return
    syncing.value = true
    var newGroup: String? = null
    var success = false
    try {
        val current = prefs.getString("group", null)
        val catalog = data.has("routeCatalog")
        // A response without routeCatalog after a v2 catalog keeps the current routes and only
        // updates lastSync.
        if (!catalog && prefs.getBoolean("catalogV2", false) &&
            routeItems.value.isNotEmpty() && current != null &&
            MmkvManager.decodeSubscription(current)?.url == access
        ) {
            prefs.edit().putString("lastSync", data.optString("expires")).apply()
            return
        }
        val links = data.catalogLinks() ?: legacyCatalogLinks(legacyRoutes(access))
        if (links.isEmpty() || !links.all { it.startsWith("vless://") }) error("Не удалось обновить маршруты")
        val payload = links.joinToString("\n")
        // Without a server revision, the SHA-256 of the joined links stands in, so identical lists
        // match.
        val revision = data.optString("catalogRevision").ifEmpty {
            Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()),
                Base64.NO_WRAP
            )
        }
        // Same revision, same routeBuild and the same subscription URL mean the stored routes are
        // current, so nothing is imported.
        if (routeItems.value.isNotEmpty() && prefs.getBoolean("synced", false) &&
            prefs.getString("catalogRevision", null) == revision &&
            prefs.getLong("routeBuild", 0) == routeBuild && current != null &&
            MmkvManager.decodeSubscription(current)?.url == access
        ) {
            prefs.edit().putString("lastSync", data.optString("expires")).apply()
            return
        }
        val candidate = UUID.randomUUID().toString()
        newGroup = candidate
        // Every link must parse before anything is written.
        if (withContext(Dispatchers.Default) { links.all { VlessFmt.parse(it) != null } }) {
            MmkvManager.encodeSubscription(candidate, SubscriptionItem("VPNBox", access))
            val count = withContext(Dispatchers.IO) { AngConfigManager.importBatchConfig(payload, candidate, true).first }
            val items = routes(candidate)
            // Import must be complete: both the importer's count and the grouped routes must equal
            // the link count, or the new group is discarded.
            if (count == links.size && items.values.sumOf(List<String>::size) == links.size) {
                // commit() writes synchronously, so check() throws before success is set if the
                // new group cannot be saved, and finally removes it.
                check(
                    prefs.edit().putString("group", candidate)
                        .putString("catalogRevision", revision)
                        .putBoolean("catalogV2", catalog)
                        .putBoolean("synced", true)
                        .putLong("routeBuild", routeBuild)
                        .putString("lastSync", data.optString("expires")).commit()
                )
                success = true
                routeItems.value = items
                // The previous group is deleted only after the new one is saved.
                current?.let(MmkvManager::removeSubscription)
                model.onAction(MainAction.RefreshGroups)
                // A country filter missing from the new routes is cleared.
                if (routeFilter.value.isNotEmpty() && routeFilter.value !in items) {
                    routeFilter.value = ""
                    prefs.edit().remove("country").apply()
                }
                return
            }
        }
        error("Не удалось обновить маршруты")
    } finally {
        try {
            // The nested finally clears the syncing flag even if removing the group throws.
            if (!success) newGroup?.let(MmkvManager::removeSubscription)
        } finally {
            syncing.value = false
        }
    }
}
