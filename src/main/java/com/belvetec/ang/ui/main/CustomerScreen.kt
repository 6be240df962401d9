/*
 * Builds the customer VPN screen in Compose, together with the network helpers it calls.
 * CustomerScreen reads saved values from the "mobile-account" SharedPreferences and the view
 * model's state, starts effects tied to the lifecycle (update check, device report, account
 * refresh, payment polling, health polling, expiry lock), and passes all of that state down
 * through customerScreenContent to CustomerScreenBody, which picks what to draw from the active
 * tab string. Account and catalog requests go through call, wrapped by job, so that only one task
 * runs at a time and a "Войдите снова" failure signs the user out. refresh imports the route
 * catalog into a new subscription group and switches to it only after the import counts match. The
 * connect button goes through onConnectClick, which cancels a pending attempt, stops a running
 * VPN, or launches connectCustomer with the choices from connectionChoices.
 */
package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Release descriptor read by latestVersion. Its body must be a JSON object with a numeric
 * "versionCode" field.
 */
private const val releaseUrl = "https://service.example/mobile/releases/latest.json"

/**
 * Runs on the IO dispatcher and returns the remote "versionCode" as a Long. A non-200 status fails
 * the check with IllegalStateException, and a body without the key makes getLong throw
 * JSONException, so callers get an exception rather than a fallback value.
 */
suspend fun latestVersion(): Long =
    withContext(Dispatchers.IO) {
        val connection = URL(releaseUrl).openConnection() as HttpsURLConnection
        try {
            // With redirects off, a 3xx answer keeps its own status code and fails the 200 check
            // below instead of being followed to another location.
            connection.instanceFollowRedirects = false
            // Caches are off so each call fetches the current descriptor from the network.
            connection.useCaches = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Reading responseCode sends the request. Only an exact 200 continues to the body.
            check(connection.responseCode == 200)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text).getLong("versionCode")
        } finally {
            // Runs on success and on every throw above, so the connection is released in both
            // cases.
            connection.disconnect()
        }
    }

/**
 * Downloads the subscription body from the account's access URL. Before any connection is opened,
 * require throws IllegalArgumentException unless the URL uses https on the expected host, has no
 * port or port 443, has no user info and has a path under "/sub/". The body is base64 text,
 * decoded as UTF-8 and split into lines with blank lines dropped. refresh calls this only when the
 * account data carries no inline catalog links.
 */
private suspend fun legacyRoutes(access: String): List<String> =
    withContext(Dispatchers.IO) {
        val url = URL(access)
        require(
            url.protocol == "https" &&
                url.host == "service.example" &&
                url.port in listOf(-1, 443) &&
                url.userInfo == null &&
                url.path.startsWith("/sub/")
        )
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 5_000
            // The read timeout here is twice the one in latestVersion, because this body can be
            // much larger than a version descriptor.
            connection.readTimeout = 10_000
            check(connection.responseCode == 200)
            val encoded = connection.inputStream.bufferedReader().use { reader ->
                // One extra slot detects bodies larger than 256 KiB.
                val buffer = CharArray(256 * 1024 + 1)
                var length = 0
                // A single read may return fewer characters than asked for, so the loop keeps
                // filling until end of stream or until the buffer is full.
                while (length < buffer.size) {
                    val read = reader.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                // A full buffer means the body did not fit. A body of exactly 262144 characters
                // leaves length one short of the size and passes, while 262145 or more characters
                // fill the extra slot and throw.
                require(length < buffer.size)
                String(buffer, 0, length)
            }
            // Android's Base64.DEFAULT decoding accepts line breaks in the input, and malformed
            // base64 throws IllegalArgumentException. lines() splits on \n, \r\n and \r, so each
            // remaining entry is one route link.
            Base64.decode(encoded, Base64.DEFAULT).toString(Charsets.UTF_8).lines().filter(String::isNotBlank)
        } finally {
            connection.disconnect()
        }
    }

/**
 * Returns the ordered route options for a connect attempt. An empty country means automatic
 * choice, which interleaves every country's list. For example {DE:[a,b], NL:[c]} gives [a,c,b]
 * when the map iterates DE before NL. A named country returns only its own list.
 */
private fun connectionChoices(available: Map<String, List<String>>, country: String): List<String> =
    if (country.isEmpty()) {
        val lists = available.values.toList()
        // Interleave the countries' options: first of each, then second of each, and so on.
        buildList {
            // The round count is the longest list's size, or 0 for an empty map, which yields an
            // empty result. Shorter lists simply drop out of later rounds through getOrNull.
            repeat(lists.maxOfOrNull(List<String>::size) ?: 0) { index ->
                lists.forEach { options -> options.getOrNull(index)?.let(::add) }
            }
        }
    } else {
        // A country missing from the map yields an empty list. onConnectClick treats that as
        // nothing to connect to and opens the account tab instead.
        available[country].orEmpty()
    }

/**
 * True only when the guid decodes to a VLESS server config, a speed-test config can be built for
 * it (status true), and the measured outbound delay is not negative. second is passed through
 * unchanged to choose the delay test URL from SettingsManager.
 */
fun reachable(context: Context, guid: String, second: Boolean): Boolean {
    val config = MmkvManager.decodeServerConfig(guid)
    val profile = if (config?.configType == EConfigType.VLESS) config else null
    // The && chain short-circuits, so the speed-test config is built and measured only for VLESS
    // profiles.
    return profile != null &&
        CoreConfigManager.getV2rayConfig4Speedtest(context, guid).run {
            status && CoreNativeManager.measureOutboundDelay(
                content,
                SettingsManager.getDelayTestUrl(second)
            ) >= 0
        }
}

// Runs a mobile API request on the IO dispatcher and maps error status codes to user messages.
internal suspend fun call(path: String, token: String, data: JSONObject? = null, probeStatus: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
    // Only plain catalog reads may report an unavailable gateway to the origin selection.
    val accountCatalog = data == null && (path == "account?catalog=true" ||
        path == "account?catalog=true&catalogFormat=2")
    // The block builds each request against the origin base URL handed in by
    // AccountOrigin.request. accountCatalog is passed along so that only catalog reads can report
    // a gateway failure to it.
    AccountOrigin.request(accountCatalog) { origin ->
        val connection = URL("$origin/mobile/v1/$path").openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            // Probe calls give up after 2 s for both connecting and reading, while normal calls
            // allow 10 s to connect and 20 s to read.
            connection.connectTimeout = if (probeStatus) 2_000 else 10_000
            connection.readTimeout = if (probeStatus) 2_000 else 20_000
            // An empty token sends no Authorization header, as in the unauthenticated
            // "availability" call made from CustomerScreen.
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            // Any non-null body, even an empty JSONObject as in account deletion, switches the
            // request to POST. A null body keeps the default GET.
            if (data != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes as UTF-8, matching the JSON content type set above.
                connection.outputStream.use { output -> output.write(data.toString().toByteArray()) }
            }
            val status = connection.responseCode
            if (status == 200) {
                // A 200 body must parse as a JSON object. If it does not, JSONException escapes,
                // and job shows its generic connection message instead of a server message.
                JSONObject(connection.inputStream.bufferedReader().use { input -> input.readText() })
            } else {
                // Each message below is thrown as IllegalStateException, and job shows such
                // messages verbatim to the user.
                val message = when (status) {
                    400 -> if (path == "login") {
                        "Проверьте адрес целиком, например имя.фамилия@домен.рф, или введите прежний логин"
                    } else {
                        "Проверьте введённые данные"
                    }
                    // job matches this exact text to sign the user out, so changing it changes the
                    // expired-session handling.
                    401 -> "Войдите снова"
                    403 -> if (path == "login") "Неверный логин или пароль" else "Проверьте код из письма"
                    409 -> "Логин уже занят или доступ уже активен"
                    422 -> if (path == "login") {
                        "Проверьте адрес целиком, например имя.фамилия@домен.рф, или введите прежний логин"
                    } else {
                        "Проверьте введённые данные"
                    }
                    429 -> "Слишком много попыток. Попробуйте позже"
                    // Only catalog reads throw GatewayUnavailable here, with the status code. The
                    // throw happens inside the when branch, so no message is built for that case.
                    502, 503, 504 -> if (accountCatalog) {
                        throw AccountOrigin.GatewayUnavailable(status)
                    } else {
                        "Сервис временно недоступен. Попробуйте позже"
                    }
                    else -> "Сервис временно недоступен. Попробуйте позже"
                }
                throw IllegalStateException(message)
            }
        } finally {
            // The connection is released whether the response was parsed or an exception was
            // thrown.
            connection.disconnect()
        }
    }
}

// Sets up the screen's remembered state, starts its background effects (version, account,
// availability, health and expiry checks) and lays out the content through CustomerLanguageProvider.
@Composable
fun CustomerScreen(vm: MainViewModel, toggle: () -> Unit, select: (String) -> Unit) {
    val context = LocalContext.current
    // This one preferences file holds the session, group, country, expiry, theme and every access
    // flag read throughout the screen.
    val prefs = remember { context.getSharedPreferences("mobile-account", Context.MODE_PRIVATE) }

    // Changing lang recomputes strings, because the tag is a key of the remember below, and the
    // whole UI text follows.
    val lang = remember { mutableStateOf(CustomerStrings.savedTag()) }
    val strings = remember(context, lang.value) { CustomerStrings(context, lang.value) }

    val inDarkTheme = isSystemInDarkTheme()
    // When no "themeMode" is stored, the older boolean "darkTheme" picks the default: a missing
    // key gives the system mode, true gives dark and false gives light. These mode strings are
    // both the stored values and the keys passed to strings().
    val defaultTheme = if (!prefs.contains("darkTheme")) "Как в системе" else if (prefs.getBoolean("darkTheme", false)) "Тёмная" else "Светлая"
    val themeMode = remember { mutableStateOf(prefs.getString("themeMode", defaultTheme) ?: defaultTheme) }

    val menuOpen = remember { mutableStateOf(false) }
    // For example "Как в системе" follows isSystemInDarkTheme, "Тёмная" is dark, and any other
    // stored value is light.
    val darkTheme = if (themeMode.value != "Как в системе") themeMode.value == "Тёмная" else inDarkTheme
    // Only these five color roles are set. Every other role keeps the Material default of the dark
    // or light scheme.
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

    // Starts at 0, so the update button in the body stays hidden until a code larger than
    // installedVersion is stored here.
    val latestVersionCode = remember { mutableLongStateOf(0L) }
    val owner = LocalLifecycleOwner.current
    // Read once per composition from the package manager for this app's own package.
    val installedVersion = remember { PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)) }
    // repeatOnLifecycle runs the block each time the screen reaches RESUMED and cancels it when
    // the screen drops below that state.
    LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { watchLatestVersion(latestVersionCode) } }
    LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { reportDevice(installedVersion, prefs) } }

    val main by vm.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The bearer token for call. A blank value means signed out, and the account effect and
    // payment polling both check it.
    val session = remember { mutableStateOf(prefs.getString("session", "") ?: "") }
    // The rememberSaveable fields survive configuration changes. The password uses plain remember,
    // so it is not written into saved instance state.
    val emailCodeMode = rememberSaveable { mutableStateOf(false) }
    val login = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Registration is the default form only for installs that never stored "hadAccount".
    val isRegister = rememberSaveable { mutableStateOf(!prefs.getBoolean("hadAccount", false)) }
    val emailAvailable = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition, without a token. Any failure leaves code login
    // hidden.
    LaunchedEffect(Unit) { runCatching { call("availability", "").getBoolean("email") }.onSuccess { emailAvailable.value = it } }
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val codeSent = rememberSaveable { mutableStateOf(false) }
    // Stays null until refresh stores the account JSON. hasAccess falls back to cached routes
    // while it is null.
    val accountData = remember { mutableStateOf<JSONObject?>(null) }
    // Used as a key of the account effect, so each increment restarts the account refresh.
    val refreshTick = remember { mutableIntStateOf(0) }
    // Maps country codes to the routes of the saved group. It starts empty after a sign-out or a
    // denied account, so nothing can connect until refresh fills it again.
    val available = remember { mutableStateOf(if (prefs.getBoolean("signedOut", false) || prefs.getBoolean("accessDenied", false)) emptyMap<String, List<String>>() else prefs.getString("group", null)?.let { routes(it) } ?: emptyMap()) }
    // The tab names are both the navigation state and the keys used for strings().
    val activeTab = rememberSaveable { mutableStateOf("Главная") }
    val country = rememberSaveable { mutableStateOf(prefs.getString("country", "") ?: "") }
    // Non-null while a connect attempt runs. The connect button, the status text, the country
    // cards and refresh all check it.
    val pendingConnection = remember { mutableStateOf<Job?>(null) }
    val pendingMessage = remember { mutableStateOf("") }

    val deleteAccountOpen = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // 0 means no order is waiting for payment. A positive value starts the payment polling below.
    val pendingOrder = remember { mutableIntStateOf(prefs.getInt("pendingOrder", 0)) }
    // -1 means no plan is selected, so no plan details or pay button are shown.
    val selectedPlan = rememberSaveable { mutableIntStateOf(-1) }
    val supportFromError = rememberSaveable { mutableStateOf(false) }
    // On the home tab the BackHandler is disabled, so the system handles back there.
    val canGoBack = activeTab.value != "Главная"
    BackHandler(canGoBack) {
        // Back from Help returns to Account, except when the connection error's support button
        // opened it, which goes straight to Главная.
        activeTab.value = if (activeTab.value == "Помощь" && !supportFromError.value) "Аккаунт" else "Главная"
    }
    // Set and cleared only by job. While it is true, job drops new tasks, and the buttons that
    // start them are disabled.
    val busy = remember { mutableStateOf(false) }
    // True while refresh imports a catalog. It disables the connect button unless the VPN is
    // running.
    val importing = remember { mutableStateOf(false) }

    // Restarts when the session, the refresh tick or the VPN running state changes, and does
    // nothing while signed out.
    LaunchedEffect(owner, session.value, refreshTick.intValue, main.isRunning) {
        if (session.value.isNotBlank()) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Because job returns at once when busy, a refresh requested during a login or
                // payment task is skipped, not queued.
                job(scope, busy, error, vm, toggle, prefs, pendingConnection, pendingOrder, available, session, accountData, codeSent, isRegister, activeTab) { refresh(prefs, vm, toggle, installedVersion, session, accountData, pendingConnection, available, importing, country) }
            }
        }
    }
    // While the VPN runs, the current server's real ping is re-tested every 30 s. The effect is
    // keyed on isRunning, so stopping the VPN cancels the loop.
    LaunchedEffect(main.isRunning) { while (main.isRunning) { vm.testCurrentServerRealPing(); delay(30_000) } }
    LaunchedEffect(pendingOrder.intValue, session.value, owner) {
        // Payment polling needs both a pending order and a session, and it only runs while the
        // screen is resumed.
        if (pendingOrder.intValue > 0 && session.value.isNotBlank()) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                checkPayment(prefs, pendingOrder, session, vm, toggle, installedVersion, accountData, pendingConnection, available, importing, country, error)
            }
        }
    }
    // Holds the network key captured when a connection starts. It is passed to connectCustomer,
    // and a route is remembered only if the network is still the same.
    val startedOn = remember { mutableStateOf<String?>(null) }
    // The delay of the last connection test, or null when the status is not a ConnectionTest
    // result.
    val verified = (main.status as? MainStatus.ConnectionTest)?.result?.delayMillis
    // The body and the effects compare this value with "checking", "verified" and "failed". Any
    // other state text copied from the payload counts as not verified.
    val healthState = remember { mutableStateOf("checking") }
    LaunchedEffect(main.isRunning) {
        healthState.value = "checking"
        while (main.isRunning) {
            val group = MmkvManager.getSelectServer()
            val payload = MmkvManager.decodeSettingsString("vpnbox_payload_health").orEmpty()
            // The payload has the form "state:group". For example "verified:abc" with selected
            // server "abc" gives "verified". A payload for another server, a payload without a
            // colon, or no selected server gives "checking".
            healthState.value = if (group != null && payload.substringAfter(':', "") == group) payload.substringBefore(':') else "checking"
            // The health state is polled once per second while the VPN runs. It is reset to
            // checking whenever the running state changes.
            delay(1_000)
        }
    }
    // Counts as a first access until a connection is verified; installs with saved route selections already count as verified.
    val shouldVerifyOnEnter = remember(session.value) {
        mutableStateOf(
            prefs.getBoolean("firstAccess", !prefs.contains("verifiedAccess") && prefs.all.keys.none { it.startsWith("route-selection.") }) ||
                !prefs.getBoolean("verifiedAccess", true)
        )
    }
    LaunchedEffect(session.value, main.isRunning, healthState.value) {
        // The first verified connection while signed in clears both flags in preferences, so the
        // first-connection hint is not shown again.
        if (session.value.isNotBlank() && main.isRunning && healthState.value == "verified") {
            prefs.edit().putBoolean("verifiedAccess", true).putBoolean("firstAccess", false).apply()
            shouldVerifyOnEnter.value = false
        }
    }
    LaunchedEffect(main.isRunning, verified, healthState.value) {
        // A null network key skips remembering, because the comparison below then fails.
        val network = RouteSelection.networkKey(context)
        if (main.isRunning && healthState.value == "verified") {
            // A route is remembered only for a successful test (delay not negative) on the same
            // network the connection started on, so a route is not stored for a network it was
            // never tested on.
            if (verified != null && verified >= 0L && network != null && network == startedOn.value) {
                val selectServer = MmkvManager.getSelectServer()
                if (selectServer != null) {
                    RouteSelection.remember(prefs, network, country.value, selectServer)
                }
            }
        }
    }

    // refresh stores the account's "expires" string here after each sync.
    val lastSync = prefs.getString("lastSync", "") ?: ""
    // A blank value counts as synced. A date earlier than today's UTC date, or text that does not
    // parse as an ISO date, counts as not synced.
    val syncedToday = lastSync.isBlank() || runCatching { !LocalDate.parse(lastSync).isBefore(LocalDate.now(ZoneOffset.UTC)) }.getOrDefault(false)

    // Epoch seconds, as the comparison with currentTimeMillis / 1000 shows. 0 means no expiry is
    // known.
    val expiresAt = prefs.getLong("expiresAt", 0L)
    // Keyed on expiresAt, so a new expiry from refresh recomputes the lock immediately.
    val lockedByExpiry = remember(expiresAt) { mutableStateOf(expiresAt > 0L && System.currentTimeMillis() / 1000 >= expiresAt) }
    LaunchedEffect(expiresAt) {
        if (expiresAt <= 0L) return@LaunchedEffect
        // For example an expiry 60 s from now waits 60000 ms. An expiry already passed is clamped
        // to a delay of 0.
        delay((expiresAt * 1000 - System.currentTimeMillis()).coerceAtLeast(0L))
        lockedByExpiry.value = true
        // Bumping the tick restarts the account effect, so the server's view of the expiry
        // replaces the local lock.
        if (session.value.isNotBlank()) refreshTick.intValue += 1
    }
    // The expiry lock always wins. Otherwise the loaded account's "active" flag decides. Before
    // the account loads, cached routes plus a current lastSync grant access.
    val hasAccess = !lockedByExpiry.value && (accountData.value?.optBoolean("active") ?: (available.value.isNotEmpty() && syncedToday))

    // These texts also act as string keys. The help page passes statusText through strings() for
    // the diagnostics.
    val statusText = when {
        !main.isRunning -> "VPN выключен"
        healthState.value == "failed" -> "Нет доступа через VPN"
        healthState.value != "verified" -> "Проверяем связь…"
        else -> "VPN подключён"
    }

    CustomerLanguageProvider(strings) { customerScreenContent(colorScheme, activeTab, error, refreshTick, installedVersion, context, strings, statusText, textColor, login, scope, vm, toggle, prefs, codeSent, isRegister, emailCodeMode, email, code, selectedPlan, main, hasAccess, supportFromError, lang, menuOpen, darkTheme, themeMode, latestVersionCode, country, shouldVerifyOnEnter, select, pendingConnection, pendingMessage, healthState, session, importing, available, accountData, startedOn, password, busy, pendingOrder, emailAvailable, deleteAccountOpen) }
}

// The screen's one composition: the themed layout with the body inside, the delete-account
// confirmation over it.
@Composable
private fun customerScreenContent(
    colorScheme: ColorScheme, activeTab: MutableState<String>, error: MutableState<String>, refreshTick: MutableIntState,
    installedVersion: Long, context: Context, strings: CustomerStrings, statusText: String, textColor: Color,
    login: MutableState<String>, scope: CoroutineScope, vm: MainViewModel, toggle: () -> Unit, prefs: SharedPreferences,
    codeSent: MutableState<Boolean>, isRegister: MutableState<Boolean>, emailCodeMode: MutableState<Boolean>,
    email: MutableState<String>, code: MutableState<String>, selectedPlan: MutableIntState, main: MainUiState,
    hasAccess: Boolean, supportFromError: MutableState<Boolean>, lang: MutableState<String>, menuOpen: MutableState<Boolean>,
    darkTheme: Boolean, themeMode: MutableState<String>, latestVersionCode: MutableLongState, country: MutableState<String>,
    shouldVerifyOnEnter: MutableState<Boolean>, select: (String) -> Unit, pendingConnection: MutableState<Job?>,
    pendingMessage: MutableState<String>, healthState: MutableState<String>, session: MutableState<String>,
    importing: MutableState<Boolean>, available: MutableState<Map<String, List<String>>>,
    accountData: MutableState<JSONObject?>, startedOn: MutableState<String?>, password: MutableState<String>,
    busy: MutableState<Boolean>, pendingOrder: MutableIntState, emailAvailable: MutableState<Boolean>,
    deleteAccountOpen: MutableState<Boolean>,
) {
    // Local to this composition and handed to the layout, which shows the about dialog, and to the
    // body, whose button opens it.
    val showAbout = remember { mutableStateOf(false) }
    // rememberUpdatedState lets the delete lambda read the running state at the moment it
    // executes, not the state captured when the dialog was composed.
    val vpnState = rememberUpdatedState(main)
    CustomerScreenLayout(colorScheme, activeTab, error, refreshTick, showAbout) { inset ->
        CustomerScreenBody(activeTab, installedVersion, context, colorScheme, strings, statusText, textColor, login, scope, vm,
            toggle, prefs, codeSent, isRegister, emailCodeMode, email, code, selectedPlan, vpnState, hasAccess,
            supportFromError, lang, menuOpen, darkTheme, themeMode, latestVersionCode, error, country, shouldVerifyOnEnter, select,
            pendingConnection, pendingMessage, healthState, session, importing, available, accountData, startedOn, refreshTick, password,
            busy, pendingOrder, emailAvailable, deleteAccountOpen, showAbout, inset)
        // The trailing lambda is the confirm action. It goes through job, so it is dropped while
        // another task is busy.
        if (deleteAccountOpen.value) DeleteAccountDialog(deleteAccountOpen) {
            job(scope, busy, error, vm, toggle, prefs, pendingConnection, pendingOrder, available, session, accountData,
                codeSent, isRegister, activeTab) {
                // If the server call fails, the exception stops the block here and all local data
                // stays in place.
                call("account/delete", session.value, JSONObject())
                // The deletion ends the account's sessions too, so signOut's local part follows
                // without its logout call.
                pendingConnection.value?.cancel()
                if (vpnState.value.isRunning) toggle()
                // Removes the imported subscription group from MMKV before its id is dropped from
                // preferences.
                prefs.getString("group", null)?.let(MmkvManager::removeSubscription)
                // This clears more keys than the expired-session path in job. Without "hadAccount"
                // and "group", the next start defaults to registration with no cached routes.
                prefs.edit().remove("session").remove("group").remove("lastSync").remove("pendingOrder").remove("hadAccount")
                    .putBoolean("signedOut", true).putBoolean("synced", false).apply()
                session.value = ""; accountData.value = null; available.value = emptyMap(); isRegister.value = true; pendingOrder.intValue = 0
            }
        }
    }
}

/**
 * Does nothing when the tag is unchanged or CustomerStrings.save reports failure. The state
 * changes only after the tag has been saved.
 */
private fun applyLanguage(context: Context, current: MutableState<String>, tag: String) {
    if (current.value == tag || !CustomerStrings.save(tag)) return
    current.value = tag
    // Tell the running service about the new tag.
    context.sendBroadcast(
        Intent("app.vpnbox.pilot.action.service")
            .setPackage(context.packageName)
            .putExtra("key", CUSTOMER_LANGUAGE_CHANGED)
    )
}

/**
 * Lists the three fixed theme modes and marks the current one with ✓. A click stores "themeMode"
 * and closes the menu, and CustomerScreen derives darkTheme from the same state, so the colors
 * switch at once.
 */
@Composable
private fun ColumnScope.themeDropdownItems(
    preferences: SharedPreferences,
    strings: CustomerStrings,
    current: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
) {
    listOf("Как в системе", "Светлая", "Тёмная").forEach { value ->
        DropdownMenuItem(
            text = {
                val label = strings(value)
                Text(if (value == current.value) "✓ $label" else label)
            },
            onClick = {
                current.value = value
                preferences.edit().putString("themeMode", value).apply()
                menuExpanded.value = false
            },
        )
    }
}

/**
 * runCatching turns any failure to start the update activity into an on-screen error instead of a
 * crash.
 */
private fun openMobileUpdate(context: Context, error: MutableState<String>) {
    runCatching {
        context.startActivity(
            Intent(context, MobileUpdateActivity::class.java),
        )
    }.onFailure { error.value = "Не удалось открыть обновление" }
}

/**
 * Handles a tap on the main button. It has three outcomes: cancel a pending attempt, stop a
 * running VPN through toggle, or start a new attempt. A new attempt is started only with a
 * connectable account and at least one route choice.
 */
private fun onConnectClick(
    toggle: () -> Unit,
    connectable: Boolean,
    scope: CoroutineScope,
    connectionJob: MutableState<Job?>,
    viewState: State<MainUiState>,
    availableConnections: MutableState<Map<String, List<String>>>,
    selectedCountry: MutableState<String>,
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>,
    context: Context,
    preferences: SharedPreferences,
    model: MainViewModel,
    select: (String) -> Unit,
    token: MutableState<String>,
    accountData: MutableState<JSONObject?>,
    firstConnection: MutableState<Boolean>,
    startedOn: MutableState<String?>,
    currentScreen: MutableState<String>,
    refreshTick: MutableIntState,
) {
    // Branch order matters: a pending attempt is cancelled before the running state is checked, so
    // a tap during connecting never calls toggle.
    when {
        // A connection attempt is in progress: cancel it.
        connectionJob.value != null -> {
            // The job reference is cleared right after cancel, so the button label and the country
            // cards return to normal without waiting for the coroutine to finish.
            connectionJob.value?.cancel()
            connectionJob.value = null
        }
        viewState.value.isRunning -> toggle()
        else -> {
            // Choices are computed at tap time from the current routes and country, so a catalog
            // swapped in by refresh is used for the next attempt.
            val choices = connectionChoices(
                availableConnections.value,
                selectedCountry.value,
            )
            // Without a connectable state or any choices, the tap opens the account screen and
            // bumps the refresh tick, which reloads the account when signed in, instead of
            // connecting.
            if (connectable && choices.isNotEmpty()) {
                Log.i("VPNBoxStartup", "connect-tapped")
                errorMessage.value = ""
                // This text replaces statusText on the home screen while connectionJob is
                // non-null.
                statusMessage.value = "Проверяем доступ через эту сеть…"
                // The launched job is stored so a second tap cancels it. connectCustomer receives
                // the same state holder together with the selected country and the
                // first-connection flag.
                connectionJob.value = scope.launch {
                    connectCustomer(
                        context,
                        choices,
                        preferences,
                        model,
                        select,
                        toggle,
                        token,
                        accountData,
                        availableConnections,
                        selectedCountry,
                        firstConnection,
                        errorMessage,
                        startedOn,
                        connectionJob,
                    )
                }
            } else {
                // Switching to the account tab shows the sign-in form or the plan list, depending
                // on the session.
                currentScreen.value = "Аккаунт"
                refreshTick.intValue += 1
            }
        }
    }
}

/**
 * Stores the country in state and in preferences, then returns to the home tab. An empty value
 * means automatic choice across all countries.
 */
private fun selectCountry(
    value: String,
    preferences: SharedPreferences,
    selectedCountry: MutableState<String>,
    currentScreen: MutableState<String>,
) {
    selectedCountry.value = value
    preferences.edit().putString("country", value).apply()
    currentScreen.value = "Главная"
}

/**
 * The checks run in a fixed order. A pending attempt shows cancel even while the VPN runs, and a
 * signed-out user without access sees the free-start label.
 */
@Composable
private fun RowScope.ConnectButtonLabel(
    subscriptionActive: Boolean,
    job: MutableState<Job?>,
    viewState: State<MainUiState>,
    token: MutableState<String>,
) {
    CustomerText(
        when {
            job.value != null -> "Отменить"
            viewState.value.isRunning -> "Отключить"
            subscriptionActive -> "Подключить"
            token.value.isBlank() -> "Начать бесплатно"
            else -> "Моя подписка"
        },
    )
}

/**
 * catalogCountryName gives null for the empty automatic code, and that null shows the automatic
 * label.
 */
@Composable
private fun CurrentCountryLabel(
    strings: CustomerStrings,
    state: MutableState<String>,
) {
    val selected = state.value
    CustomerText(catalogCountryName(selected, strings.locale) ?: "Автоматически")
}

@Composable
private fun RowScope.CopySupportNumberLabel(strings: CustomerStrings, number: String) {
    Text(strings.format("Скопировать номер для поддержки · {0}", number))
}

// Runs [task] unless one is already running; on failure shows its message and,
// when the session has expired, signs the user out and resets the screen state.
internal fun job(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    model: MainViewModel,
    toggle: () -> Unit,
    prefs: SharedPreferences,
    pendingConnection: MutableState<Job?>,
    pendingOrder: MutableIntState,
    available: MutableState<Map<String, List<String>>>,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    sent: MutableState<Boolean>,
    register: MutableState<Boolean>,
    page: MutableState<String>,
    task: suspend () -> Unit,
): Unit {
    // A call made while another task runs is dropped, not queued, and nothing is shown to the
    // user.
    if (busy.value) {
        return
    }
    busy.value = true
    // The previous error is cleared when a task starts, so a success leaves no stale message.
    message.value = ""
    // The task runs in the caller's scope, so cancelling that scope also cancels the task.
    scope.launch {
        try {
            try {
                task()
            } catch (e: CancellationException) {
                // Cancellation is passed on, so a cancelled task never shows an error. The finally
                // below still resets busy.
                throw e
            } catch (e: Exception) {
                // IllegalStateException messages come from call, check or error and are shown as
                // written. Network and parsing failures get the generic no-connection text
                // instead.
                message.value = if (e is IllegalStateException) {
                    e.message ?: ""
                } else {
                    "Нет связи с VPNBox. Попробуйте ещё раз"
                }
                // This is the 401 text from call. Only that exact message triggers the local
                // sign-out below.
                if (message.value == "Войдите снова") {
                    // Stops a pending connection attempt, if any, before the session is cleared.
                    pendingConnection.value?.cancel()
                    if (model.uiState.value.isRunning) {
                        toggle()
                    }
                    pendingOrder.intValue = 0
                    // Unlike account deletion, this keeps the group, lastSync and hadAccount, and
                    // only drops the session and the pending order.
                    prefs.edit()
                        .remove("session")
                        .remove("pendingOrder")
                        .putBoolean("signedOut", true)
                        .apply()
                    available.value = emptyMap()
                    token.value = ""
                    account.value = null
                    sent.value = false
                    register.value = false
                    page.value = "Аккаунт"
                }
            }
        } finally {
            // Runs on success, failure and cancellation, so busy cannot stay stuck at true.
            busy.value = false
        }
    }
}

// Loads the account and, while access is granted, imports the route catalog as a new subscription group.
internal suspend fun refresh(
    prefs: SharedPreferences,
    model: MainViewModel,
    stopVpn: () -> Unit,
    routeBuild: Long,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    pendingConnection: MutableState<Job?>,
    routeItems: MutableState<Map<String, List<String>>>,
    syncing: MutableState<Boolean>,
    country: MutableState<String>,
) {
    // This path counts as a catalog read in call, so gateway failures are reported to
    // AccountOrigin there.
    val data = call(
        "account?catalog=true&catalogFormat=2",
        token.value,
    )
    account.value = data
    // getBoolean throws JSONException when "active" is missing, which job shows as the generic
    // connection message.
    val enabled = data.getBoolean("active")
    // A missing "expiresAt" stores 0, which turns the expiry lock in CustomerScreen off.
    prefs.edit()
        .putLong("expiresAt", data.optLong("expiresAt"))
        .putBoolean("accessDenied", !enabled).apply()
    // An inactive account cancels any pending attempt, clears the routes and stops a running VPN,
    // and the catalog is left as it is.
    if (!enabled) {
        pendingConnection.value?.cancel()
        routeItems.value = emptyMap()
        if (model.uiState.value.isRunning) stopVpn()
        return
    }
    val access = data.optString("access")
    // The import is skipped when there is no access URL, an attempt is pending, the VPN is running
    // or another import is in progress. The route set is never replaced under a live connection.
    if (access.isBlank() || pendingConnection.value != null || model.uiState.value.isRunning || syncing.value) return
    syncing.value = true
    var newGroup: String? = null
    var success = false
    try {
        val current = prefs.getString("group", null)
        val catalog = data.has("routeCatalog")
        // The legacy download is skipped when the server sent no inline catalog, the last import
        // came from a v2 catalog, routes are loaded and the saved group still points at this
        // access URL. Only lastSync is updated then.
        if (!catalog && prefs.getBoolean("catalogV2", false) &&
            routeItems.value.isNotEmpty() && current != null &&
            MmkvManager.decodeSubscription(current)?.url == access
        ) {
            prefs.edit().putString("lastSync", data.optString("expires")).apply()
            return
        }
        // Inline catalog links are preferred. A null result falls back to downloading and decoding
        // the legacy subscription.
        val links = data.catalogLinks() ?: legacyCatalogLinks(legacyRoutes(access))
        // An empty list, or any entry that is not a vless link, aborts with a message that job
        // shows as written.
        if (links.isEmpty() || !links.all { it.startsWith("vless://") }) error("Не удалось обновить маршруты")
        val payload = links.joinToString("\n")
        // Without a server revision, the revision is the base64 SHA-256 of the joined links. The
        // same links in the same order always give the same revision.
        val revision = data.optString("catalogRevision").ifEmpty {
            Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()),
                Base64.NO_WRAP
            )
        }
        // Nothing is re-imported when the routes, the synced flag, the revision, the build, the
        // group and its URL all still match. Only lastSync moves forward.
        if (routeItems.value.isNotEmpty() && prefs.getBoolean("synced", false) &&
            prefs.getString("catalogRevision", null) == revision &&
            prefs.getLong("routeBuild", 0) == routeBuild && current != null &&
            MmkvManager.decodeSubscription(current)?.url == access
        ) {
            prefs.edit().putString("lastSync", data.optString("expires")).apply()
            return
        }
        // A fresh random group id keeps the old group usable until the new one is fully checked.
        val candidate = UUID.randomUUID().toString()
        newGroup = candidate
        // Parsing runs on the Default dispatcher. A single unparsable link skips the import and
        // reaches the error below.
        if (withContext(Dispatchers.Default) { links.all { VlessFmt.parse(it) != null } }) {
            MmkvManager.encodeSubscription(candidate, SubscriptionItem("VPNBox", access))
            val count = withContext(Dispatchers.IO) { AngConfigManager.importBatchConfig(payload, candidate, true).first }
            val items = routes(candidate)
            // Both counts must equal the link count. For example 12 links need 12 imported configs
            // and 12 routes across all countries, otherwise the new group is discarded.
            if (count == links.size && items.values.sumOf(List<String>::size) == links.size) {
                // commit writes synchronously and returns false on failure. check then throws
                // before success is set, so the finally removes the new group.
                check(
                    prefs.edit().putString("group", candidate)
                        .putString("catalogRevision", revision)
                        .putBoolean("catalogV2", catalog)
                        .putBoolean("synced", true)
                        .putLong("routeBuild", routeBuild)
                        .putString("lastSync", data.optString("expires")).commit()
                )
                success = true
                routeItems.value = items
                // The old group is removed only after preferences point at the new one.
                current?.let(MmkvManager::removeSubscription)
                model.onAction(MainAction.RefreshGroups)
                // A saved country that no longer exists in the new catalog is reset to automatic,
                // in state and in preferences.
                if (country.value.isNotEmpty() && country.value !in items) {
                    country.value = ""
                    prefs.edit().remove("country").apply()
                }
                return
            }
        }
        error("Не удалось обновить маршруты")
    } finally {
        try {
            // Any failure after the new group id is created removes that group, so half-imported
            // groups do not pile up.
            if (!success) newGroup?.let(MmkvManager::removeSubscription)
        } finally {
            // The nested finally resets syncing even if removing the group throws.
            syncing.value = false
        }
    }
}

// Themed scaffold of the customer screen with the bottom navigation bar and the about dialog.
@Composable
private fun CustomerScreenLayout(
    colorScheme: ColorScheme,
    selectedTab: MutableState<String>,
    error: MutableState<String>,
    refreshTick: MutableIntState,
    showAbout: MutableState<Boolean>,
    content: @Composable (PaddingValues) -> Unit
) {
    // The scheme from CustomerScreen themes both the scaffold and the about dialog.
    MaterialTheme(colorScheme = colorScheme) {
        Scaffold(
            containerColor = colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = {
                CustomerBottomBar(
                    colorScheme = colorScheme,
                    selectedTab = selectedTab,
                    error = error,
                    refreshTick = refreshTick
                )
            },
            content = content
        )

        // Drawn after the scaffold inside the theme, so the about dialog uses the same colors.
        if (showAbout.value) {
            CustomerAbout(close = { showAbout.value = false })
        }
    }
}

// Switches to the given tab, clears the error and bumps the refresh tick on the account tab.
private fun selectTab(
    tab: String,
    selectedTab: MutableState<String>,
    error: MutableState<String>,
    refreshTick: MutableIntState
) {
    // The tab string is shared with CustomerScreenBody, which recomposes to the new page.
    selectedTab.value = tab
    // The error is cleared on every tab tap, including a tap on the current tab.
    error.value = ""
    // Every tap on the account tab reloads the account when signed in, even when it is already
    // selected.
    if (tab == "Аккаунт") {
        refreshTick.intValue += 1
    }
}

/**
 * Only three tabs appear in the bar. The help page is reached from the account page or from the
 * connection error.
 */
@Composable
private fun CustomerBottomBar(
    colorScheme: ColorScheme,
    selectedTab: MutableState<String>,
    error: MutableState<String>,
    refreshTick: MutableIntState
) {
    NavigationBar(containerColor = colorScheme.surface) {
        listOf(
            "Главная" to R.drawable.vpnbox_home,
            "Страны" to R.drawable.vpnbox_globe,
            "Аккаунт" to R.drawable.vpnbox_account
        ).forEach { (tab, icon) ->
            // The account tab stays highlighted while the help page is open.
            val selected = selectedTab.value == tab || tab == "Аккаунт" && selectedTab.value == "Помощь"
            // The click lambda is kept across recompositions and rebuilt only when selectedTab or
            // tab changes, so error and refreshTick stay the ones captured when it was
            // built.
            val onClick = remember(selectedTab, tab) { { selectTab(tab, selectedTab, error, refreshTick) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { Icon(painterResource(icon), contentDescription = null) },
                label = { CustomerText(text = tab) }
            )
        }
    }
}

/**
 * Draws the page for the current tab string: home, countries, help, the sign-in forms when there
 * is no session, or the account and plans. The header, the update button, the progress bar and the
 * error line are common to every page. Every button that starts server work goes through job with
 * the same state holders, so one busy flag covers them all.
 */
@Composable
private fun CustomerScreenBody(
    screen: MutableState<String>,
    versionCode: Long,
    context: Context,
    scheme: ColorScheme,
    strings: CustomerStrings,
    statusText: String,
    titleColor: Color,
    login: MutableState<String>,
    scope: CoroutineScope,
    model: MainViewModel,
    onVpnAction: () -> Unit,
    preferences: SharedPreferences,
    codeSent: MutableState<Boolean>,
    createAccount: MutableState<Boolean>, // true = creating a new account, false = signing in
    emailCodeMode: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    selectedPlan: MutableIntState,
    vpnState: State<MainUiState>,
    subscriptionActive: Boolean,
    supportFromError: MutableState<Boolean>,
    localeState: MutableState<String>,
    themeMenuOpen: MutableState<Boolean>,
    darkTheme: Boolean,
    themeState: MutableState<String>,
    latestVersionCode: MutableLongState,
    error: MutableState<String>,
    selectedCountry: MutableState<String>,
    firstConnection: MutableState<Boolean>,
    select: (String) -> Unit,
    pendingConnection: MutableState<Job?>,
    pendingMessage: MutableState<String>,
    connectionCheck: MutableState<String>,
    token: MutableState<String>,
    importing: MutableState<Boolean>,
    countries: MutableState<Map<String, List<String>>>,
    accountData: MutableState<JSONObject?>,
    startedOn: MutableState<String?>,
    refreshTick: MutableIntState,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    pendingOrder: MutableIntState,
    codeLoginAvailable: MutableState<Boolean>,
    deleteAccountOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    inset: PaddingValues,
) {
    // Keying on the tab recreates the column on each switch, which resets the scroll position and
    // per-page state such as the diagnostics checkbox.
    key(screen.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inset)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The home page shows the app name key. Other pages show their tab name through
                // strings().
                Text(
                    strings(if (screen.value == "Главная") "VPNBox" else screen.value),
                    modifier = Modifier.weight(1f),
                    color = titleColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                )
                CustomerLanguageButton({ localeCode: String ->
                    applyLanguage(context, localeState, localeCode)
                })
                Box {
                    IconButton(onClick = { themeMenuOpen.value = true }, modifier = Modifier.semantics {
                        contentDescription = strings("Тема")
                    }) {
                        Text(if (darkTheme) "☾" else "☀", fontSize = 22.sp)
                    }
                    DropdownMenu(
                        expanded = themeMenuOpen.value,
                        onDismissRequest = { themeMenuOpen.value = false },
                    ) {
                        themeDropdownItems(preferences, strings, themeState, themeMenuOpen)
                    }
                }
            }
            // Shown only when a stored remote version code is strictly greater than the installed
            // one.
            if (latestVersionCode.longValue > versionCode) {
                OutlinedButton(onClick = { openMobileUpdate(context, error) }) {
                    CustomerText("Обновить приложение")
                }
            }
            if (screen.value == "Главная") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(painterResource(R.drawable.vpnbox_master), null,
                        Modifier.fillMaxWidth().height(236.dp),
                        contentScale = ContentScale.Fit,)
                    // While an attempt is pending, the progress text from onConnectClick replaces
                    // the regular status.
                    CustomerText(if (pendingConnection.value != null)
                        pendingMessage.value else statusText,
                        titleColor,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    // The hint is shown only on a first access, while an attempt is pending or
                    // while a running VPN is still being checked.
                    if (firstConnection.value && (pendingConnection.value != null ||
                                vpnState.value.isRunning && connectionCheck.value == "checking")) {
                        CustomerText(
                            "При первом подключении подготовка доступа может занять больше времени. VPNBox проверяет соединение автоматически.",
                            scheme.onSurfaceVariant,)
                    }
                    // The retry and support buttons appear only after a running VPN's health check
                    // has failed.
                    if (vpnState.value.isRunning && connectionCheck.value == "failed") {
                        OutlinedButton(
                            onClick = {
                                // Broadcast to the app's own service receiver.
                                context.sendBroadcast(
                                    Intent("app.vpnbox.pilot.action.service")
                                        .setPackage(context.packageName)
                                        .putExtra("key", 90020)
                                )
                            }
                        ) { CustomerText("Повторить подключение") }
                        // Setting supportFromError makes back from help return to the home tab
                        // instead of the account tab.
                        TextButton(
                            onClick = {
                                supportFromError.value = true
                                screen.value = "Помощь"
                            }
                        ) { CustomerText("Служба поддержки") }
                    }
                    // Signed-out users see the trial offer. Signed-in users without access are
                    // pointed to their subscription.
                    if (!subscriptionActive) {
                        CustomerText(
                            if (token.value.isBlank()) "Три дня бесплатно при регистрации"
                            else "Проверьте подписку в аккаунте",
                            scheme.onSurfaceVariant,
                        )
                    }
                    // The button is disabled only while importing is set and the VPN is not
                    // running. A running VPN always leaves it tappable.
                    Button(
                        onClick = {
                            onConnectClick(onVpnAction, subscriptionActive, scope, pendingConnection, vpnState,
                                countries, selectedCountry, error, pendingMessage, context, preferences, model,
                                select, token, accountData, firstConnection, startedOn, screen, refreshTick)
                        },
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 50.dp),
                        enabled = !importing.value || vpnState.value.isRunning,
                    ) {
                        ConnectButtonLabel(subscriptionActive, pendingConnection, vpnState, token)
                    }
                }
                Card(
                    onClick = { screen.value = "Страны" },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ListItem(
                        headlineContent = { CurrentCountryLabel(strings, selectedCountry) },
                        supportingContent = { CustomerText("Выбор страны") },
                        trailingContent = { Text("›") },
                    )
                }
            } else if (screen.value == "Страны") {
                // The first matching condition wins: a running VPN blocks changes, then an empty
                // catalog explains why no countries appear.
                CustomerText(
                    if (vpnState.value.isRunning)
                        "Чтобы сменить страну, отключите VPN."
                    else if (countries.value.isEmpty())
                        "Доступные страны появятся после активации подписки."
                    else
                        "Выберите, через какую страну подключаться.",
                    scheme.onSurfaceVariant,
                )
                (listOf("") + countries.value.keys.sortedBy { catalogCountryName(it, strings.locale) })
                    .chunked(2)
                    .forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Cards in a row split the width evenly by weight. The list starts
                            // with the automatic entry, followed by countries sorted by their
                            // localized name.
                            row.forEach { countryCode ->
                                val selected = selectedCountry.value == countryCode
                                // Selection is disabled while the VPN runs or an attempt is
                                // pending, because connectionChoices reads the country when an
                                // attempt starts.
                                Card(
                                    onClick = { selectCountry(countryCode, preferences, selectedCountry, screen) },
                                    modifier = Modifier.weight(1f),
                                    enabled = !vpnState.value.isRunning && pendingConnection.value == null,
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (selected) scheme.primaryContainer else scheme.surface,
                                    ),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(16.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        // Country code letters become regional indicator symbols (a flag).
                                        CustomerText(
                                            if (countryCode.isEmpty()) "◎"
                                            else countryCode.map { String(Character.toChars(it.code + 127397)) }.joinToString(""),
                                            fontSize = 24.sp,
                                        )
                                        CustomerText(
                                            catalogCountryName(countryCode, strings.locale) ?: "Автоматически",
                                            style = MaterialTheme.typography.titleSmall,
                                        )
                                        if (selected) {
                                            CustomerText("Выбрано", style = MaterialTheme.typography.labelSmall)
                                        }
                                    }
                                }
                            }
                            // An odd total leaves one card in the last row. For example automatic
                            // plus two countries gives rows [auto, A] and [B], and the spacer
                            // keeps B at half width.
                            if (row.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
            } else if (screen.value == "Помощь") {
                CustomerText(
                    "Для статистики установок VPNBox передаёт модель устройства, версию Android и сборку приложения.",
                    scheme.onSurfaceVariant,
                )
                listOf(
                    "Как начать?" to "Создайте аккаунт. Пробный доступ действует 72 часа. На главной нажмите «Подключить» и подтвердите системный запрос Android.",
                    "Как сменить страну?" to "Отключите VPN, откройте вкладку «Страны» и выберите локацию. Затем нажмите «Подключить».",
                    "Что делать, если нет связи?" to "Отключите VPN и проверьте интернет. Затем подключитесь снова. Если проблема повторится, напишите в поддержку.",
                ).forEach { (question, answer) ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            CustomerText(question, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(6.dp))
                            CustomerText(answer)
                        }
                    }
                }
                // Combines the Android release, the installed version code and the translated
                // status line for the support email.
                val diagnostics = "Android ${Build.VERSION.RELEASE} · VPNBox $versionCode\n${strings(statusText)}"
                // optString gives an empty string for a missing key. A null accountData is mapped to
                // empty too, so the copy button appears only when a reference is present.
                val supportRef = accountData.value?.optString("supportRef") ?: ""
                if (supportRef.isNotBlank()) {
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("VPNBox", supportRef))
                    }) {
                        CopySupportNumberLabel(strings, supportRef)
                    }
                }
                // Saved across configuration changes, but the key on the tab discards it when the
                // user leaves the help page.
                val attachDiagnostics = rememberSaveable { mutableStateOf(false) }
                CustomerText(diagnostics, scheme.onSurfaceVariant)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = attachDiagnostics.value,
                        onCheckedChange = { attachDiagnostics.value = it },
                    )
                    CustomerText("Приложить эти сведения к письму")
                }
                // Passes the diagnostics, the support reference and the checkbox state to
                // sendSupportEmail. A failure there is expected to show up through error.
                OutlinedButton(onClick = {
                    sendSupportEmail(diagnostics, supportRef, context, attachDiagnostics, error)
                }) {
                    CustomerText("Написать в поддержку")
                }
            } else if (token.value.isBlank()) {
                // Without a session, the page shows either the password form or the email-code
                // form, switched by emailCodeMode.
                if (!emailCodeMode.value) {
                    CustomerText(
                        if (createAccount.value) "Создайте аккаунт — первые 3 дня бесплатно"
                        else "Войдите в свой аккаунт",
                        titleColor,
                    )
                    // The trimmed login is computed at composition and captured by the submit
                    // lambda. The password is passed as its state holder.
                    val trimmedLogin = login.value.trim()
                    OutlinedTextField(
                        value = login.value,
                        onValueChange = {
                            login.value = it
                            error.value = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { CustomerText("Почта") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { CustomerText("Пароль") },
                        supportingText = { PasswordSupportingText(strings, password) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // The error is shown here inside the form. The common error line below skips
                    // this page for signed-out users in password mode, so the message appears only
                    // once.
                    if (error.value.isNotEmpty()) {
                        CustomerText(error.value, scheme.error)
                    }
                    // The sign-in runs through job, so a 400 or 422 response shows the
                    // login-specific hints from call.
                    Button(
                        onClick = {
                            job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                                pendingOrder, countries, token, accountData, codeSent, createAccount, screen,
                                { signInWithPassword(trimmedLogin, preferences, password, createAccount, token) })
                        },
                        enabled = !busy.value,
                    ) {
                        CustomerText(if (createAccount.value) "Создать аккаунт" else "Войти")
                    }
                    TextButton(onClick = {
                        createAccount.value = !createAccount.value
                        error.value = ""
                    }) {
                        CustomerText(if (createAccount.value) "Уже есть аккаунт" else "Создать аккаунт")
                    }
                    if (codeLoginAvailable.value) {
                        TextButton(onClick = { emailCodeMode.value = true }) {
                            CustomerText("Войти по коду")
                        }
                    }
                } else {
                    CustomerText("Введите почту. При первом входе мы создадим аккаунт.", titleColor)
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = {
                            email.value = it
                            codeSent.value = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { CustomerText("Почта") },
                        singleLine = true,
                    )
                    if (codeSent.value) {
                        OutlinedTextField(
                            value = code.value,
                            onValueChange = { code.value = it.filter { char -> char.isDigit() }.take(8) },
                            label = { CustomerText("Код из письма") },
                            singleLine = true,
                        )
                    }
                    // The button needs an address containing '@'. After a code is sent, it also
                    // needs exactly 8 digits. For example a 7-digit code keeps it disabled.
                    Button(
                        onClick = {
                            job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                                pendingOrder, countries, token, accountData, codeSent, createAccount, screen,
                                { verifyEmail(preferences, email, codeSent, code, token) })
                        },
                        enabled = !busy.value &&
                            email.value.contains('@') &&
                            (!codeSent.value || code.value.length == 8),
                    ) {
                        CustomerText(if (codeSent.value) "Войти" else "Получить код входа")
                    }
                    if (codeSent.value) {
                        TextButton(onClick = {
                            codeSent.value = false
                            code.value = ""
                        }) {
                            CustomerText("Изменить почту")
                        }
                    }
                    TextButton(onClick = { emailCodeMode.value = false }) {
                        CustomerText("Войти с паролем")
                    }
                }
            } else {
                // With no accountData loaded, only the refresh and sign-out buttons below are shown.
                val account = accountData.value
                if (account != null) {
                    // Built from the trial and active flags, with the localized expiry date
                    // appended when the account has one.
                    var title: String
                    if (account.optBoolean("active")) {
                        title = strings(if (account.optBoolean("trial")) "Пробный доступ" else "Подписка активна")
                        val expires = account.optString("expires")
                        if (expires.isNotEmpty()) {
                            // Expects an ISO date. If parsing or formatting fails, the raw text is
                            // shown instead.
                            val expiresText = runCatching {
                                LocalDate.parse(expires)
                                    .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(strings.locale))
                            }.getOrDefault(expires)
                            title = strings.format("{0} до {1}", title, expiresText)
                        }
                    } else {
                        title = strings("Выберите подписку")
                    }
                    Text(title, color = titleColor)
                    // Unlike the opt* reads around it, getJSONArray and the getInt calls below
                    // throw when the key is missing. The account object must carry "plans", and
                    // each plan must carry "id" and "days".
                    val plans = account.getJSONArray("plans")
                    // Each plan gets a select button. Only the selected plan shows its end date
                    // and pay button.
                    for (index in 0 until plans.length()) {
                        val plan = plans.getJSONObject(index)
                        // Plan selection is locked while a task runs or an order is waiting for
                        // payment.
                        OutlinedButton(
                            onClick = { selectedPlan.intValue = plan.getInt("id") },
                            enabled = !busy.value && pendingOrder.intValue == 0,
                        ) {
                            PlanButtonLabel(strings, plan)
                        }
                        if (selectedPlan.intValue == plan.getInt("id")) {
                            val days = plan.getInt("days")
                            // Time is added to the later of the current expiry and now. For
                            // example 10 days left plus a 30-day plan ends 40 days from now, and
                            // an expired account gets 30 days from now.
                            val paidUntil = Instant.ofEpochSecond(
                                maxOf(account.optLong("expiresAt"), System.currentTimeMillis() / 1000L)
                            )
                                .plus(days.toLong(), ChronoUnit.DAYS)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDate()
                                .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(strings.locale))
                            Text(strings.format(
                                "При оплате сегодня доступ до {0}. Разовый платёж, без автосписания.",
                                paidUntil,
                            ))
                            Button(
                                onClick = {
                                    job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                                        pendingOrder, countries, token, accountData, codeSent, createAccount, screen,
                                        { placeOrder(plan, context, preferences, token, pendingOrder) })
                                },
                                enabled = !busy.value &&
                                    pendingOrder.intValue == 0 &&
                                    account.optBoolean("checkoutAvailable"),
                            ) {
                                PayButtonLabel(strings, plan)
                            }
                        }
                    }
                    if (pendingOrder.intValue > 0) {
                        CustomerText("Ждём подтверждения оплаты", scheme.primary)
                    }
                    if (!account.optBoolean("checkoutAvailable")) {
                        CustomerText("Приём криптоплатежей пока не подключён", titleColor)
                    }
                }
                // Bumping the tick restarts the account effect in CustomerScreen instead of
                // calling refresh directly.
                OutlinedButton(
                    onClick = { refreshTick.intValue += 1 },
                    enabled = !busy.value,
                ) {
                    CustomerText("Обновить статус")
                }
                // The sign-out runs through job, with the VPN state and the route map passed so it
                // can stop the connection and clear the routes.
                TextButton(
                    onClick = {
                        job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                            pendingOrder, countries, token, accountData, codeSent, createAccount, screen,
                            { signOut(onVpnAction, preferences, pendingConnection, token, vpnState, accountData,
                                countries, createAccount, pendingOrder) })
                    },
                    enabled = !busy.value,
                ) {
                    CustomerText("Выйти")
                }
            }
            // The routing setting and the help, policy, delete and about entries appear on the
            // account tab whether or not the user is signed in.
            if (screen.value == "Аккаунт") {
                CustomerAppRoutingSetting()
                // A shortcut to the home page, shown only when routes are loaded and access is
                // active.
                if (countries.value.isNotEmpty() && subscriptionActive) {
                    Button(
                        onClick = { screen.value = "Главная" },
                    ) { CustomerText("Подключение") }
                }
                HorizontalDivider()
                Card(
                    onClick = {
                        supportFromError.value = false
                        screen.value = "Помощь"
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ListItem(headlineContent = { CustomerText("Помощь") })
                }
                Card(onClick = { openPrivacyPolicy(context, strings, error) }, modifier = Modifier.fillMaxWidth()) {
                    ListItem(headlineContent = { CustomerText("Политика конфиденциальности") })
                }
                // Only opens the confirmation. The deletion itself runs from the dialog in
                // customerScreenContent.
                TextButton(onClick = { deleteAccountOpen.value = true }) { CustomerText("Удалить аккаунт") }
                TextButton(onClick = { aboutOpen.value = true }, content = CustomerScreenSlots.aboutButtonText)
            }
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Hidden for signed-out users in password mode, because that form already shows the
            // error next to its fields.
            if (error.value.isNotEmpty() &&
                (screen.value != "Аккаунт" || token.value.isNotBlank() || emailCodeMode.value)
            ) {
                CustomerText(error.value, scheme.error)
            }
        }
    }
}
