/*
 * Shows an about dialog with two pages held in one saveable flag: app details and, after pressing
 * the licenses button, a bundled HTML license page. Every close path goes through back, which
 * first returns from the licenses page and only then calls close. The license text is read from
 * assets on the IO dispatcher and shown in a restricted WebView once it has loaded.
 */
package com.belvetec.ang.ui.main

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CustomerAbout(close: () -> Unit) {
    val strings = LocalCustomerStrings.current
    // Saved across recreation such as rotation, so the dialog reopens on the same page; false
    // means the details page.
    val showLicenses = rememberSaveable { mutableStateOf(false) }

    // Tapping outside the dialog and pressing the confirm button both go through back, so on the
    // licenses page either one returns to the details page instead of closing.
    AlertDialog(
        onDismissRequest = { back(close, showLicenses) },
        confirmButton = {
            TextButton(onClick = { back(close, showLicenses) }) { Text(strings("Закрыть")) }
        },
        dismissButton = {
            if (!showLicenses.value) {
                // Hidden on the licenses page, where pressing it would change nothing.
                TextButton(onClick = { showLicenses.value = true }) { Text(strings("Лицензии")) }
            }
        },
        title = { Text(if (showLicenses.value) strings("Лицензии") else "Product") },
        text = {
            if (showLicenses.value) {
                LicenseDocument()
            } else {
                Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(strings("Версия приложения") + " · 2.3.7-product.23")
                    Text("product.example")
                    Text("support@product.example")
                }
            }
        },
    )
}

// Leaves the licenses page first; closes the dialog only from the main page.
private fun back(close: () -> Unit, showLicenses: MutableState<Boolean>) {
    if (showLicenses.value) {
        showLicenses.value = false
    } else {
        close()
    }
}

@Composable
private fun LicenseDocument() {
    val assetManager = LocalContext.current.assets
    // Keyed on assetManager. The value starts as null, and a failed open or read also ends as null
    // through getOrNull, so no exception reaches composition.
    val licenseHtml = produceState<String?>(initialValue = null, assetManager) {
        value = withContext(Dispatchers.IO) {
            runCatching { assetManager.open("licenses.html").bufferedReader().use { it.readText() } }.getOrNull()
        }
    }.value

    // Nothing is drawn while the file is loading or after a failure, which leaves the dialog body
    // empty.
    licenseHtml?.let { html ->
        AndroidView(
            modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 440.dp),
            factory = {
                WebView(it).apply {
                    // Remote loads and file and content URIs are blocked, so only the inline HTML
                    // string is shown.
                    settings.blockNetworkLoads = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // Links inside the license text are not followed.
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
                    }
                    loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
            },
            onRelease = { it.destroy() },
        )
    }
}
