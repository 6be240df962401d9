/*
 * Ends the session: it cancels any pending connection, asks the server to log out, calls toggle if
 * the UI reports running, removes the stored subscription group, and clears session preferences
 * and in-memory account state.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Job
import org.json.JSONObject

suspend fun signOut(toggle: () -> Unit, prefs: SharedPreferences, pendingConnection: MutableState<Job?>, token: MutableState<String>, state: State<MainUiState>, account: MutableState<JSONObject?>, available: MutableState<Map<String, List<String>>>, register: MutableState<Boolean>, pendingOrder: MutableIntState) {
    // Cancel a pending connection first so it cannot keep working while the session below is being
    // cleared.
    pendingConnection.value?.cancel()
    val old = token.value
    // If this call throws, nothing below runs, so local session data stays intact.
    call("logout", old, JSONObject())
    if (state.value.isRunning) toggle()
    prefs.getString("group", null)?.let(MmkvManager::removeSubscription)
    prefs.edit().remove("session").remove("group").remove("lastSync").putBoolean("signedOut", true).putBoolean("synced", false).apply()
    // A pendingOrder of 0 is the same reset value checkPayment writes after an order resolves.
    token.value = ""; account.value = null; available.value = emptyMap(); register.value = false; pendingOrder.intValue = 0
    prefs.edit().remove("pendingOrder").apply()
}
