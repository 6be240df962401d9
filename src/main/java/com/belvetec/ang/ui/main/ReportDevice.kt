/*
 * Reports the device make, model, Android release, SDK level and build value once to the
 * first-open endpoint, tagged with a random installation id. The exact JSON sent is saved, so a
 * report happens again only when that text changes.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun reportDevice(installed: Long, prefs: SharedPreferences) {
    // Fields are truncated to fixed lengths, and the saved copy is compared as plain text.
    val device = JSONObject().put("maker", Build.MANUFACTURER.take(80)).put("model", Build.MODEL.take(100)).put("android", Build.VERSION.RELEASE.take(32)).put("sdk", Build.VERSION.SDK_INT).put("build", installed)
    val deviceInfo = device.toString()
    if (prefs.getString("reportedDevice", "") == deviceInfo) return
    // The installation id is generated once and kept across runs.
    val id = prefs.getString("installationId", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("installationId", it).apply() }
    // Retry with a doubling wait, capped at 15 minutes, until the device info is reported
    var wait = 15000L
    while (prefs.getString("reportedDevice", "") != deviceInfo) {
        try {
            call("first-open", "", JSONObject().put("installation", id).put("device", device))
            prefs.edit().putString("reportedDevice", deviceInfo).apply()
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            delay(wait)
            // Waits are 15, 30, 60, 120, 240 and 480 seconds; the next doubling gives 960 s, which
            // is capped to 900 s.
            wait = (wait * 2).coerceAtMost(15 * 60 * 1000L)
        }
    }
}
