package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun customerScreenLambda2(mutableState: MutableState<String>): String =
    mutableState.value

private fun customerScreenLambda6(mutableState: MutableState<String>): String =
    mutableState.value

private fun customerScreenLambda10(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

private fun customerScreenLambda9(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda12(mutableState: MutableLongState): Long =
    mutableState.longValue

internal fun customerScreenLambda19(mutableState: MutableState<String>): String =
    mutableState.value

private fun customerScreenLambda22(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda23(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

private fun customerScreenLambda25(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda28(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda31(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

internal fun customerScreenLambda32(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

private fun customerScreenLambda34(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda35(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

internal fun customerScreenLambda38(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda41(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda44(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

internal fun customerScreenLambda45(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

internal fun customerScreenLambda47(mutableState: MutableState<JSONObject?>): JSONObject? =
    mutableState.value

private fun customerScreenLambda50(mutableState: MutableIntState): Int =
    mutableState.intValue

internal fun customerScreenLambda53(mutableState: MutableState<Map<String, List<String>>>): Map<String, List<String>> =
    mutableState.value

private fun customerScreenLambda56(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda59(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda62(mutableState: MutableState<Job?>): Job? =
    mutableState.value

private fun customerScreenLambda65(mutableState: MutableState<String>): String =
    mutableState.value

private fun customerScreenLambda68(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda69(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

private fun customerScreenLambda71(mutableState: MutableState<String>): String =
    mutableState.value

internal fun customerScreenLambda74(mutableState: MutableIntState): Int =
    mutableState.intValue

private fun customerScreenLambda77(mutableState: MutableIntState): Int =
    mutableState.intValue

private fun customerScreenLambda80(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda81(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

private fun customerScreenLambda84(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda85(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}

// Runs [task] unless one is already running; on failure shows its message and,
// when the session has expired, signs the user out and resets the screen state.
internal fun customerScreenJob(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    model: MainViewModel,
    toggle: () -> Unit,
    prefs: SharedPreferences,
    checking: MutableState<Job?>,
    pendingOrder: MutableIntState,
    available: MutableState<Map<String, List<String>>>,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    sent: MutableState<Boolean>,
    register: MutableState<Boolean>,
    page: MutableState<String>,
    task: suspend () -> Unit,
): Unit {
    // The flag is set before launching, so a second call made before the coroutine starts is
    // already rejected here.
    if (customerScreenLambda84(busy)) {
        return
    }
    customerScreenLambda85(busy, true)
    customerScreenLambda72(message, "")
    scope.launch {
        try {
            try {
                task()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                customerScreenLambda72(
                    message,
                    if (e is IllegalStateException) {
                        e.message ?: ""
                    } else {
                        "Нет связи с NorthLink. Попробуйте ещё раз"
                    },
                )
                // Sign-out depends on this exact message text, so the string must match the one
                // the task throws.
                if (customerScreenLambda71(message) == "Войдите снова") {
                    // Stops the job held in checking, if any, before the session is cleared.
                    customerScreenLambda62(checking)?.cancel()
                    // toggle is called only while isRunning is true, so an idle connection is not
                    // switched on.
                    if (model.uiState.value.isRunning) {
                        toggle()
                    }
                    customerScreenLambda75(pendingOrder, 0)
                    // apply() writes in the background; signedOut stays true after session and
                    // pendingOrder are removed, so the stored state records a sign-out rather than
                    // a first run.
                    prefs.edit()
                        .remove("session")
                        .remove("pendingOrder")
                        .putBoolean("signedOut", true)
                        .apply()
                    // The in-memory state is reset to match the cleared preferences, and the
                    // screen returns to the account page with registration and sent flags off.
                    customerScreenLambda54(available, emptyMap())
                    customerScreenLambda20(token, "")
                    customerScreenLambda48(account, null)
                    customerScreenLambda45(sent, false)
                    customerScreenLambda32(register, false)
                    customerScreenLambda57(page, "Аккаунт")
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike; without it busy would stay true and
            // every later call would return at the guard above.
            customerScreenLambda85(busy, false)
        }
    }
}

private fun customerScreenLambda87(mutableState: MutableState<Boolean>): Boolean =
    mutableState.value

private fun customerScreenLambda88(mutableState: MutableState<Boolean>, it: Boolean): Unit {
    mutableState.value = it
}
