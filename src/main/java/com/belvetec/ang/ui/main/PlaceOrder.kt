/*
 * Creates an order for the chosen plan through call, opens the returned checkout link, then
 * records the order id in the shared state and in preferences.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun placeOrder(
    plan: JSONObject,
    context: Context,
    prefs: SharedPreferences,
    token: MutableState<String>,
    pendingOrder: MutableIntState
) {
    val data = JSONObject().put("plan", plan.getInt("id"))
    val order = call("order", token.value, data)
    val checkout = Uri.parse(order.getString("checkout"))
    // A checkout link that is not https on host t.me throws before any activity starts, so nothing
    // opens and no pending order is recorded.
    if (
        checkout.scheme != "https" ||
        checkout.host != "t.me"
    ) {
        error("Check failed.")
    }
    context.startActivity(Intent(Intent.ACTION_VIEW, checkout))
    pendingOrder.intValue = order.getInt("orderId")
    prefs.edit()
        .putInt("pendingOrder", pendingOrder.intValue)
        .apply()
}
