/*
 * Polls the server every 12 seconds for the state of the stored pending order. Once the order is
 * paid or expired, it refreshes account data through refresh, clears the stored and in-memory
 * order id, and posts a user message.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun checkPayment(prefs: SharedPreferences, pendingOrder: MutableIntState, token: MutableState<String>, vm: MainViewModel, toggle: () -> Unit, installed: Long, account: MutableState<JSONObject?>, pendingConnection: MutableState<Job?>, available: MutableState<Map<String, List<String>>>, importing: MutableState<Boolean>, country: MutableState<String>, message: MutableState<String>) {
    // Poll the pending order until it is paid or expired
    while (true) {
        try {
            // A response with no state key makes getString throw, so it is handled like a network
            // failure and retried.
            val order = call("order/${pendingOrder.intValue}", token.value); val state = order.getString("state")
            if (state == "paid" || state == "expired") {
                // Refresh runs before the order is cleared, so if it throws, the order stays
                // stored and the whole check repeats.
                refresh(prefs, vm, toggle, installed, token, account, pendingConnection, available, importing, country)
                prefs.edit().remove("pendingOrder").apply(); pendingOrder.intValue = 0
                message.value = if (state == "paid") "Оплата подтверждена" else "Срок счёта истёк. Можно выбрать тариф снова"
                return
            }
        } catch (error: CancellationException) { throw error } catch (_: Exception) { message.value = "Не удалось проверить оплату. Повторим проверку автоматически" }
        delay(12000)
    }
}
