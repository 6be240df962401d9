package com.belvetec.ang.ui.main

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.handler.MmkvManager
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

// Sets up the screen's remembered state, starts its background effects (version, account,
// availability, health and expiry checks) and lays out the content through CustomerLanguageProvider.
@Composable
fun CustomerScreen(vm: MainViewModel, toggle: () -> Unit, select: (String) -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("mobile-account", Context.MODE_PRIVATE) }

    val lang = remember { mutableStateOf(CustomerStrings.savedTag()) }
    val strings = remember(context, lang.value) { CustomerStrings(context, lang.value) }

    val inDarkTheme = isSystemInDarkTheme()
    // This is the fallback when "themeMode" is absent. With no "darkTheme" key it follows the
    // system; otherwise the stored boolean picks dark or light.
    val defaultTheme = if (!prefs.contains("darkTheme")) "Как в системе" else if (prefs.getBoolean("darkTheme", false)) "Тёмная" else "Светлая"
    val themeMode = remember { mutableStateOf(prefs.getString("themeMode", defaultTheme) ?: defaultTheme) }

    val menuOpen = remember { mutableStateOf(false) }
    // Any mode other than the system label is dark only when it is exactly "Тёмная"; unknown
    // values fall to light.
    val darkTheme = if (themeMode.value != "Как в системе") themeMode.value == "Тёмная" else inDarkTheme
    val colorScheme = if (darkTheme) darkColorScheme(
        primary = Color(0xFFFFBB78),
        secondaryContainer = Color(0xFF50351D),
        onSecondaryContainer = Color(0xFFFFD9AF),
        background = Color(0xFF000000),
        surface = Color(0xFF171715),
    ) else lightColorScheme(
        primary = Color(0xFF834718),
        secondaryContainer = Color(0xFFFFDDB9),
        onSecondaryContainer = Color(0xFF45280D),
        background = Color(0xFFFFFAF2),
        surface = Color(0xFFF5EEE2),
    )
    val textColor = colorScheme.onBackground

    val version = remember { mutableLongStateOf(0L) }
    val owner = LocalLifecycleOwner.current
    val installedVersion = remember { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }
    LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { updateVersionBlock(version) } }
    LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { installedBlock(installedVersion, prefs) } }

    val main by vm.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val session = remember { mutableStateOf(prefs.getString("session", "") ?: "") }
    val busy = rememberSaveable { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf("") }
    val restoredPassword = remember { mutableStateOf("") }
    val isRegister = rememberSaveable { mutableStateOf(!prefs.getBoolean("hadAccount", false)) }
    val emailAvailable = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { runCatching { call("availability", "").getBoolean("email") }.onSuccess { emailAvailable.value = it } }
    val forgotEmail = rememberSaveable { mutableStateOf("") }
    val forgotStatus = rememberSaveable { mutableStateOf("") }
    val forgotBusy = rememberSaveable { mutableStateOf(false) }
    val accountData = remember { mutableStateOf<JSONObject?>(null) }
    val nowTick = remember { mutableIntStateOf(0) }
    // Signed-out or access-denied installs start with no routes, even if a group is still stored.
    val available = remember { mutableStateOf(if (prefs.getBoolean("signedOut", false) || prefs.getBoolean("accessDenied", false)) emptyMap<String, List<String>>() else prefs.getString("group", null)?.let { routes(it) } ?: emptyMap()) }
    val activeTab = rememberSaveable { mutableStateOf("Главная") }
    val country = rememberSaveable { mutableStateOf(prefs.getString("country", "") ?: "") }
    val checking = remember { mutableStateOf<Job?>(null) }
    val promoCode = remember { mutableStateOf("") }

    val promoBusy = remember { mutableStateOf(false) }
    val promoMessage = remember { mutableStateOf("") }
    val pendingOrder = remember { mutableIntStateOf(prefs.getInt("pendingOrder", 0)) }
    val emailVerified = rememberSaveable { mutableIntStateOf(-1) }
    val showOnboarding = rememberSaveable { mutableStateOf(false) }
    val canGoBack = activeTab.value != "Главная"
    BackHandler(canGoBack) {
        // Back from Help returns to Account, except during onboarding, which goes straight to
        // Главная.
        activeTab.value = if (activeTab.value == "Помощь" && !showOnboarding.value) "Аккаунт" else "Главная"
    }
    val accountBusy = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }

    // The account check reruns on every resume and whenever the session, tick or running state
    // changes. It is skipped while the session is blank.
    LaunchedEffect(owner, session.value, nowTick.intValue, main.isRunning) {
        if (session.value.isNotBlank()) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                accountBlock(prefs, vm, toggle, installedVersion, session, accountData, checking, available, importing, country, scope, accountBusy, promoMessage, pendingOrder, forgotBusy, isRegister, activeTab)
            }
        }
    }
    LaunchedEffect(main.isRunning) { while (main.isRunning) { vm.testCurrentServerRealPing(); delay(30_000) } }
    LaunchedEffect(pendingOrder.intValue, session.value, owner) {
        if (pendingOrder.intValue > 0 && session.value.isNotBlank()) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pendingOrderBlock(prefs, pendingOrder, session, vm, toggle, installedVersion, accountData, checking, available, importing, country, promoMessage)
            }
        }
    }
    val startedOn = remember { mutableStateOf<String?>(null) }
    val verified = (main.status as? MainStatus.ConnectionTest)?.result?.delayMillis
    val healthState = remember { mutableStateOf("checking") }
    LaunchedEffect(main.isRunning) {
        healthState.value = "checking"
        while (main.isRunning) {
            val group = MmkvManager.getSelectServer()
            val payload = MmkvManager.decodeSettingsString("vpnbox_payload_health").orEmpty()
            // The payload reads "state:group" and counts only when its group is the selected
            // server. A stale or foreign result, or one with no colon, shows as "checking".
            healthState.value = if (group != null && payload.substringAfter(':', "") == group) payload.substringBefore(':') else "checking"
            delay(1_000)
        }
    }
    // Counts as a first access until a connection is verified; installs with saved route selections already count as verified.
    val shouldVerifyOnEnter = remember(session.value) {
        // This is keyed on the session, so signing in or out re-reads it. A stored
        // "verifiedAccess" of false forces verification again.
        mutableStateOf(
            prefs.getBoolean("firstAccess", !prefs.contains("verifiedAccess") && prefs.all.keys.none { it.startsWith("route-selection.") }) ||
                !prefs.getBoolean("verifiedAccess", true)
        )
    }
    LaunchedEffect(session.value, main.isRunning, healthState.value) {
        if (session.value.isNotBlank() && main.isRunning && healthState.value == "verified") {
            // Verification is saved only while signed in and connected with health "verified".
            prefs.edit().putBoolean("verifiedAccess", true).putBoolean("firstAccess", false).apply()
            shouldVerifyOnEnter.value = false
        }
    }
    LaunchedEffect(main.isRunning, verified, healthState.value) {
        val network = RouteSelection.networkKey(context)
        if (main.isRunning && healthState.value == "verified") {
            // A route choice is saved only after a successful ping on the same network the
            // connection started on, so it is never filed under another network.
            if (verified != null && verified >= 0L && network != null && network == startedOn.value) {
                val selectServer = MmkvManager.getSelectServer()
                if (selectServer != null) {
                    RouteSelection.remember(prefs, network, country.value, selectServer)
                }
            }
        }
    }

    val lastSync = prefs.getString("lastSync", "") ?: ""
    // A blank date counts as synced, and an unparsable one as not synced. Any stored day before
    // today's UTC date means access is not granted from the cache alone.
    val syncedToday = lastSync.isBlank() || runCatching { !LocalDate.parse(lastSync).isBefore(LocalDate.now(ZoneOffset.UTC)) }.getOrDefault(false)

    val expiresAt = prefs.getLong("expiresAt", 0L)
    val lockedByExpiry = remember(expiresAt) { mutableStateOf(expiresAt > 0L && System.currentTimeMillis() / 1000 >= expiresAt) }
    LaunchedEffect(expiresAt) {
        if (expiresAt <= 0L) return@LaunchedEffect
        // Expiry is stored in seconds, so it is scaled to milliseconds before subtracting. If 90
        // seconds remain, it waits 90_000 ms; a past expiry gives zero and locks at once.
        delay((expiresAt * 1000 - System.currentTimeMillis()).coerceAtLeast(0L))
        lockedByExpiry.value = true
        // Bumping the tick restarts the account effect so the lock is checked against the account
        // again. Without a session that effect does nothing, so the bump is skipped.
        if (session.value.isNotBlank()) nowTick.intValue += 1
    }
    // The expiry lock overrides everything. Once account data is loaded, its "active" flag
    // decides; before that, access needs cached routes and a sync dated today.
    val hasAccess = !lockedByExpiry.value && (accountData.value?.optBoolean("active") ?: (available.value.isNotEmpty() && syncedToday))

    // "failed" must be tested before the generic not-verified case, or it would show as still
    // checking.
    val statusText = when {
        !main.isRunning -> "VPN выключен"
        healthState.value == "failed" -> "Нет доступа через VPN"
        healthState.value != "verified" -> "Проверяем связь…"
        else -> "VPN подключён"
    }

    CustomerLanguageProvider(strings) { customerScreenContent(colorScheme, activeTab, promoMessage, nowTick, installedVersion, context, strings, statusText, textColor, error, scope, vm, toggle, prefs, forgotBusy, isRegister, busy, forgotEmail, forgotStatus, emailVerified, main, hasAccess, showOnboarding, lang, menuOpen, darkTheme, themeMode, version, country, shouldVerifyOnEnter, select, checking, promoCode, healthState, session, importing, available, accountData, startedOn, restoredPassword, accountBusy, pendingOrder, emailAvailable, promoBusy) }
}
