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
    val data = JSONObject().put("email", email.readEmail().trim())
    // The first call only sends the code. A later call with the same trimmed email submits the
    // code.
    if (!sent.readSent()) {
        call("email", "", data)
        sent.setSent(true)
        return
    }
    data.put("code", code.readCode())
    val auth = call("verify", "", data) as JSONObject
    val session = auth.getString("token")
    prefs.edit()
        .putBoolean("firstAccess", !prefs.getBoolean("hadAccount", false))
        .putBoolean("verifiedAccess", false)
        .putString("session", session)
        .putBoolean("signedOut", false)
        .putBoolean("hadAccount", true)
        .putBoolean("synced", false)
        .apply()
    token.setToken(session)
    code.setCode("")
    // Resetting makes the next call request a fresh code.
    sent.setSent(false)
}

private fun MutableState<String>.readEmail(): String = value

private fun MutableState<Boolean>.readSent(): Boolean = value

private fun MutableState<Boolean>.setSent(sent: Boolean) {
    value = sent
}

private fun MutableState<String>.readCode(): String = value

private fun MutableState<String>.setToken(token: String) {
    value = token
}

private fun MutableState<String>.setCode(code: String) {
    value = code
}
