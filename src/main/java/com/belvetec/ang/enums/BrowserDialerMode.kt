package com.belvetec.ang.enums

enum class BrowserDialerMode {
    OKHTTP, WEBVIEW;

    companion object {
        // An unset or unknown value means no browser dialer.
        fun from(value: String?) = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
