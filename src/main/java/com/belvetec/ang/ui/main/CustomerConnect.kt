/*
 * Runs one connect attempt: it checks the chosen routes on the current network and, if one passes,
 * starts the service with that route. Routes that the customer's readiness data marks as ready
 * move forward in the check order. On a first connection with "unknown" readiness and no passing
 * route, the account is refreshed once and the search repeated. If the session token changes while
 * the work runs, the result is dropped, and failures other than cancellation become an error
 * message.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.belvetec.ang.handler.MmkvManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings key for the ordered candidate list, stored as a JSON array string.
 */
private const val KEY_RECOVERY_CANDIDATES = "vpnbox_recovery_candidates"

internal suspend fun CoroutineScope.connectCustomer(
    context: Context,
    choices: List<String>,
    preferences: SharedPreferences,
    vm: MainViewModel,
    selectNode: (String) -> Unit,
    onToggleService: () -> Unit,
    sessionToken: MutableState<String>,
    customer: MutableState<JSONObject?>,
    countryNodes: MutableState<Map<String, List<String>>>,
    selectedCountry: MutableState<String>,
    firstConnection: MutableState<Boolean>,
    error: MutableState<String>,
    connectedNetworkKey: MutableState<String?>,
    connectJob: MutableState<Job?>
) {
    // Captured so the finally block clears connectJob only while it still points at this
    // coroutine, not at a newer attempt.
    val job = coroutineContext[Job]
    try {
        val requestToken = sessionToken.value
        val currentCustomer = customer.value
        val readiness = currentCustomer?.optJSONObject("readiness")
        val networkKey = RouteSelection.networkKey(context)
        withContext(Dispatchers.IO) { context.initCoreEnv() }
        // Only the exact state "ready" counts, so for any other state readyNodes is empty.
        val readyReadiness = readiness?.takeIf { it.optString("state") == "ready" }
        val readyNodes = readyReadiness
            ?.optJSONArray("routes")
            ?.let { items ->
                List(items.length()) { index -> items.optJSONObject(index)?.optString("node").orEmpty() }
            }
            .orEmpty()
        val choicesForCheck = prioritizeReadyCountries(
            choices = choices,
            groups = countryNodes.value,
            country = selectedCountry.value,
            nodes = readyNodes
        )
        var candidate = preferences.findRoute(networkKey, selectedCountry, context, choicesForCheck)
        // When nothing passed, a retry is tried only on the first connection with readiness
        // "unknown".
        if (candidate == null && firstConnection.value && readiness?.optString("state") == "unknown") {
            val refreshed = call("account", requestToken, probeStatus = true)
            // getBoolean throws if "active" is missing, which ends in the generic error message
            // below.
            if (!refreshed.getBoolean("active")) {
                // An inactive account sets accessDenied, so sessionValid is false below and no
                // connection starts.
                preferences.edit()
                    .putBoolean("accessDenied", true)
                    .apply()
                customer.value = refreshed
            } else {
                val refreshedReadiness = refreshed.optJSONObject("readiness")
                if (refreshedReadiness?.optString("state") == "ready") {
                    candidate = preferences.findRoute(networkKey, selectedCountry, context, choicesForCheck)
                }
            }
        }

        // The token changed during the awaits, so this stale result is discarded without touching
        // any state.
        if (requestToken != sessionToken.value) return

        ensureActive()
        val expiresAt = preferences.getLong("expiresAt", 0L)
        val sessionValid = !preferences.getBoolean("signedOut", false) &&
            !preferences.getBoolean("accessDenied", false) &&
            (expiresAt == 0L || expiresAt > System.currentTimeMillis() / 1000L)
        if (candidate == null) {
            error.value = "В этой сети ни один из выбранных маршрутов не прошёл проверку HTTPS."
        } else if (sessionValid && !vm.uiState.value.isRunning) {
            // The stored order is the plain selection, not the prioritized check order.
            val orderedCandidates = if (selectedCountry.value.isEmpty()) {
                choices
            } else {
                countryNodes.value[selectedCountry.value].orEmpty()
            }
            // A failed write throws inside check, which is caught below and shown as the error
            // message.
            check(MmkvManager.encodeSettings(KEY_RECOVERY_CANDIDATES, JSONArray(orderedCandidates).toString()))
            CustomerAppRouting.applyForNextConnection()
            selectNode(candidate)
            connectedNetworkKey.value = networkKey
            onToggleService()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "Не удалось проверить доступ из этой сети. Попробуйте повторить подключение."
    } finally {
        if (connectJob.value == job) connectJob.value = null
    }
}

/**
 * Passes the route preferred for this network and country along with a probe built on reachable;
 * the caller treats null as no route passing.
 */
private suspend fun SharedPreferences.findRoute(
    networkKey: String?,
    selectedCountry: MutableState<String>,
    context: Context,
    choices: List<String>
): String? =
    RouteSelection.firstWorking(
        choices = choices,
        preferred = RouteSelection.preferred(this, networkKey, selectedCountry.value),
        probe = { choice, second -> reachable(context, choice, second) }
    )
