/*
 * Runs a two-step email sign-in. The first call requests a code and sets sent. The second submits
 * the code with the same trimmed email and stores the session.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun verifyEmail(
    prefs: SharedPreferences,
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    code: MutableState<String>,
    token: MutableState<String>
) {
    val data = JSONObject().put("email", email.value.trim())
    if (!sent.value) {
        call("email", "", data)
        sent.value = true
        return
    }
    data.put("code", code.value)
    val auth = call("verify", "", data)
    val session = auth.getString("token")
    // firstAccess is true only when hadAccount was not yet set, because this same edit then sets
    // hadAccount to true.
    prefs.edit()
        .putBoolean("firstAccess", !prefs.getBoolean("hadAccount", false))
        .putBoolean("verifiedAccess", false)
        .putString("session", session)
        .putBoolean("signedOut", false)
        .putBoolean("hadAccount", true)
        .putBoolean("synced", false)
        .apply()
    token.value = session
    code.value = ""
    sent.value = false
}
