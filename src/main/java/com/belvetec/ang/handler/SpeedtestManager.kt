/*
 * Looks up the device's public IP and country over HTTPS with five-second timeouts, and logs and
 * returns null on any failure.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.LogUtil
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object SpeedtestManager {
    class IpInfo(val ipAddress: String, val country: String?)

    /** The public address the backend sees (through the tunnel when it runs), or null on failure. */
    fun getRemoteIPInfo(): IpInfo? = try {
        val c = URL("https://service.example/ip").openConnection() as HttpsURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 5000
        val json = try { JSONObject(c.inputStream.bufferedReader().use { it.readText() }) } finally { c.disconnect() }
        /**
         * A missing ip throws, giving null. An absent, JSON-null or empty country gives a null
         * country.
         */
        IpInfo(json.getString("ip"), json.optString("country").takeUnless { it.isEmpty() || json.isNull("country") })
    } catch (e: Exception) {
        LogUtil.w("app.vpnbox.pilot", "Speedtest: remote IP lookup failed: ${e.message}")
        null
    }
}
