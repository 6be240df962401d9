package com.belvetec.ang.ui.main

import com.belvetec.ang.util.LogUtil
import org.json.JSONObject

// Where the account API is served, in order of preference.
object AccountOrigin {
    class GatewayUnavailable(val status: Int) : Exception("Gateway unavailable: $status")

    private val origins = listOf("https://service.example", "https://mirror.service.example")

    // Only a catalog read may move on to the next origin; any other request (a login, an order)
    // goes to the first one alone, so it is never sent twice.
    fun request(accountCatalog: Boolean, block: (origin: String) -> JSONObject): JSONObject {
        for (origin in if (accountCatalog) origins else origins.take(1)) {
            try {
                return block(origin)
            } catch (e: GatewayUnavailable) {
                LogUtil.w("app.vpnbox.pilot", "AccountOrigin: $origin answered ${e.status}")
            }
        }
        error("Сервис временно недоступен. Попробуйте позже")
    }
}
