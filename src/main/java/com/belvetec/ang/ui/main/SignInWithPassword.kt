/*
 * Checks the identifier and password, then logs in or registers through call with an empty token.
 * On success it stores the returned session in preferences and in the token state, and clears the
 * password.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun signInWithPassword(
    identifier: String,
    prefs: SharedPreferences,
    password: MutableState<String>,
    register: MutableState<Boolean>,
    token: MutableState<String>
) {
    if (identifier.isEmpty()) error("Введите свою почту или логин")
    if (identifier.length > 254) error("Адрес слишком длинный. Проверьте почту")
    // The range is inclusive, so 9 characters fails while 10 and 128 both pass.
    if (password.value.length !in 10..128) {
        error("Пароль VPNBox должен содержать от 10 до 128 символов")
    }
    val data = JSONObject()
        .put("name", identifier)
        .put("password", password.value)
        .put("register", register.value)
    val auth = call("login", "", data)
    val session = auth.getString("token")
    // verifiedAccess stays true only on a plain login where it was already true, and registering
    // always resets it to false.
    prefs.edit()
        .putBoolean("firstAccess", register.value)
        .putBoolean("verifiedAccess", !register.value && prefs.getBoolean("verifiedAccess", false))
        .putString("session", session)
        .putBoolean("signedOut", false)
        .putBoolean("hadAccount", true)
        .putBoolean("synced", false)
        .apply()
    token.value = session
    password.value = ""
}
