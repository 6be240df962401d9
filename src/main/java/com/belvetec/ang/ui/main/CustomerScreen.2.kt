package com.belvetec.ang.ui.main

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Runs a mobile API request on the IO dispatcher and maps error status codes to user messages.
private suspend fun call(path: String, token: String, data: JSONObject? = null, probeStatus: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
    // Only plain catalog reads may report an unavailable gateway to the origin selection.
    val accountCatalog = data == null && (path == "account?catalog=true" ||
        path == "account?catalog=true&catalogFormat=2")
    AccountOrigin.request(accountCatalog) { origin ->
        val connection = URL("$origin/mobile/v1/$path").openConnection() as HttpsURLConnection
        try {
            // With redirects off, any 3xx is not 200 and ends in the generic "unavailable"
            // message.
            connection.instanceFollowRedirects = false
            // Status probes give up after 2 seconds instead of 10 or 20.
            connection.connectTimeout = if (probeStatus) 2_000 else 10_000
            connection.readTimeout = if (probeStatus) 2_000 else 20_000
            // An empty token sends no Authorization header.
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (data != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Only a request with a body becomes a POST; a null body leaves the default GET.
                connection.outputStream.use { output -> output.write(data.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status == 200) {
                JSONObject(connection.inputStream.bufferedReader().use { input -> input.readText() })
            } else {
                val message = when (status) {
                    400 -> if (path == "login") {
                        "Проверьте адрес целиком, например имя.фамилия@домен.рф, или введите прежний логин"
                    } else {
                        "Проверьте введённые данные"
                    }
                    401 -> "Войдите снова"
                    403 -> if (path == "login") "Неверный логин или пароль" else "Проверьте код из письма"
                    409 -> "Логин уже занят или доступ уже активен"
                    422 -> if (path == "login") {
                        "Проверьте адрес целиком, например имя.фамилия@домен.рф, или введите прежний логин"
                    } else {
                        "Проверьте введённые данные"
                    }
                    429 -> "Слишком много попыток. Попробуйте позже"
                    502, 503, 504 -> if (accountCatalog) {
                        // Only catalog reads escape as GatewayUnavailable for AccountOrigin to
                        // handle; every other path turns 502–504 into the generic message.
                        throw AccountOrigin.GatewayUnavailable(status)
                    } else {
                        "Сервис временно недоступен. Попробуйте позже"
                    }
                    else -> "Сервис временно недоступен. Попробуйте позже"
                }
                throw IllegalStateException(message)
            }
        } finally {
            // Runs after both the parsed reply and a thrown error.
            connection.disconnect()
        }
    }
}
