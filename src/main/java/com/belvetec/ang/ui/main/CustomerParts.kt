package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.RecoveryCandidates
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val SUPPORT_MAIL = "support@product.example"

// The group's servers by country; a server whose name carries no country is left out, so an
// import with one fails the count check.
fun routes(group: String): Map<String, List<String>> =
    MmkvManager.decodeServerList(group)
        .mapNotNull { guid -> RecoveryCandidates.countryOf(MmkvManager.decodeServerConfig(guid)?.remarks)?.let { it to guid } }
        .groupBy({ it.first }, { it.second })

// Catalog format 2: "routeCatalog": {"format": 2, "routes": [{"link": "vless://…"}, …]} (plain link
// strings also count); null without one, so the legacy subscription is read instead.
fun JSONObject.catalogLinks(): List<String>? {
    val routes = optJSONObject("routeCatalog")?.optJSONArray("routes") ?: return null
    return List(routes.length()) { routes.optJSONObject(it)?.optString("link") ?: routes.optString(it) }
}

fun legacyCatalogLinks(routes: List<String>): List<String> = routes.map(String::trim)

// An empty code is the automatic choice and has no name.
fun catalogCountryName(code: String, locale: Locale): String? =
    if (code.length == 2) Locale("", code).getDisplayCountry(locale).ifBlank { null } else null

object CustomerAppRouting {
    private const val REQUESTED = "vpnbox_excluded_apps"
    private const val APPLIED = "vpnbox_excluded_apps_applied"

    private fun read(key: String): Set<String> =
        MmkvManager.decodeSettingsString(key)?.let(::JSONArray)?.let { List(it.length(), it::getString).toSet() }.orEmpty()

    fun requested(): Set<String> = read(REQUESTED)

    fun save(packages: Set<String>): Boolean = MmkvManager.encodeSettings(REQUESTED, JSONArray(packages).toString())

    // A choice takes effect on the next connect only: the running tunnel, and the service's own
    // restarts of it, keep the set it was started with.
    fun applyForNextConnection() {
        check(MmkvManager.encodeSettings(APPLIED, JSONArray(requested()).toString()))
    }

    fun excludedPackages(context: Context): Set<String> = read(APPLIED)
}

class ListedPackage(val label: String, val id: String)

// Apps a person can open, plus the saved ones, which come first.
fun loadPackages(context: Context, saved: Set<String>): List<ListedPackage> {
    val pm = context.packageManager
    return pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName && (it.packageName in saved || pm.getLaunchIntentForPackage(it.packageName) != null) }
        .map { ListedPackage(it.loadLabel(pm).toString(), it.packageName) }
        .sortedWith(compareBy({ it.id !in saved }, { it.label.lowercase() }))
}

// A tick edits the dialog's selection in place; the row keeps its own mark so it redraws, and a
// new selection (after «Сбросить») resets it.
@Composable
fun PackageItem(visible: List<ListedPackage>, selected: ArrayList<String>, index: Int) {
    val item = visible[index]
    var checked by remember(selected, item.id) { mutableStateOf(item.id in selected) }
    ListItem(
        headlineContent = { Text(item.label) },
        supportingContent = { Text(item.id) },
        trailingContent = { Checkbox(checked, null) },
        modifier = Modifier.toggleable(checked) {
            checked = it
            if (it) selected.add(item.id) else selected.remove(item.id)
        },
    )
}

object Ic {
    val Web = R.drawable.vpnbox_globe
}

@Composable
fun AppIcon(icon: Int) = Icon(painterResource(icon), contentDescription = null)

@Composable
fun PasswordSupportingText(strings: CustomerStrings, password: MutableState<String>) {
    val length = password.value.length
    Text(
        when {
            length > 128 -> strings("Максимум 128 символов")
            length in 1..9 -> strings.format("Ещё {0} до минимальной длины", 10 - length)
            else -> strings("От 10 до 128 символов")
        },
    )
}

@Composable
fun PlanButtonLabel(strings: CustomerStrings, plan: JSONObject) =
    Text(strings.format("{0} дней · {1} ₽", plan.getInt("days"), plan.optString("price")))

@Composable
fun PayButtonLabel(strings: CustomerStrings, plan: JSONObject) =
    Text(strings.format("Оплатить криптой · {0} ₽", plan.optString("price")))

// The diagnostics go into the mail only when the person ticked the box.
fun sendSupportEmail(diagnostics: String, supportRef: String, context: Context, attach: MutableState<Boolean>, error: MutableState<String>) {
    val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_MAIL"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_MAIL))
        .putExtra(Intent.EXTRA_SUBJECT, "VPNBox $supportRef".trim())
        .putExtra(Intent.EXTRA_TEXT, if (attach.value) diagnostics else "")
    runCatching { context.startActivity(mail) }.onFailure { error.value = "Не удалось открыть меню Android" }
}

fun openPrivacyPolicy(context: Context, strings: CustomerStrings, error: MutableState<String>) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://product.example/privacy?lang=${strings.tag}"))) }
        .onFailure { error.value = "Не удалось открыть меню Android" }
}

@Composable
fun DeleteAccountDialog(open: MutableState<Boolean>, confirm: () -> Unit) = AlertDialog(
    onDismissRequest = { open.value = false },
    confirmButton = {
        TextButton(onClick = { open.value = false; confirm() }) { CustomerText("Удалить аккаунт") }
    },
    dismissButton = { TextButton(onClick = { open.value = false }) { CustomerText("Отмена") } },
    title = { CustomerText("Удалить аккаунт") },
    text = { CustomerText("Аккаунт и оставшийся доступ будут удалены без возможности восстановления.") },
)
