package com.belvetec.ang.dto

import java.io.Serializable

// Serializable because it travels to the UI as a broadcast extra.
data class ConnectionTestResult(
    val delayMs: Long,
    val errorMessage: String,
    val ipCountryCode: String?,
    val ipAddress: String?,
) : Serializable
