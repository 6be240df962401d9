package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

// Every field has a default so the JSON reader can build it from a partial record.
data class ProfileItem(
    val configType: EConfigType = EConfigType.VLESS,
    val remarks: String = "",
    val subscriptionId: String = "",
    val server: String = "",
    val serverPort: String = "",
    // The VLESS user id.
    val password: String = "",
    val flow: String = "",
    val method: String = "none",
    val network: String = "tcp",
    val headerType: String = "",
    val host: String = "",
    val path: String = "",
    val serviceName: String = "",
    val security: String = "",
    val sni: String = "",
    val fingerprint: String = "",
    val alpn: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val spiderX: String = "",
    val browserDialerMode: String? = null,
    // The whole core config of a CUSTOM profile.
    val customConfig: String? = null,
)
