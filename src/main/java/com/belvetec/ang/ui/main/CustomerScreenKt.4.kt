package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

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
    vpnState: State<VpnUiState>,
    subscriptionActive: Boolean,
    supportFromError: MutableState<Boolean>,
    localeState: MutableState<String>,
    themeMenuOpen: MutableState<Boolean>,
    darkTheme: Boolean,
    themeState: MutableState<Boolean>,
    latestVersionCode: MutableLongState,
    error: MutableState<String>,
    selectedCountry: MutableState<String>,
    firstConnection: MutableState<Boolean>,
    onConnectLink: (String) -> Unit,
    pendingConnection: MutableState<Job?>,
    pendingMessage: MutableState<String>,
    connectionCheck: MutableState<String>,
    token: MutableState<String>,
    connectReady: MutableState<Boolean>,
    countries: MutableState<Map<String, String>>,
    status: MutableState<JSONObject?>,
    connectionNote: MutableState<String>,
    refreshTick: MutableIntState,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    pendingOrder: MutableIntState,
    codeLoginAvailable: MutableState<Boolean>,
    deleteAccountOpen: MutableState<Boolean>,
    inset: PaddingValues,
) {
    // Keying on the screen name throws away everything remembered inside when the screen changes,
    // including the scroll position and the saved checkbox on the help screen. Each screen
    // therefore opens scrolled to the top with fresh local state.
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
                // The main screen shows the app name as its title. Other screens use their own
                // name.
                Text(
                    strings(if (screen.value == "Главная") "VPNBox" else screen.value),
                    modifier = Modifier.weight(1f),
                    color = titleColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                )
                CustomerLanguageButton({ localeCode: String ->
                    onCustomerLanguageSelected(context, localeState, localeCode)
                })
                Box {
                    IconButton(onClick = { themeMenuOpen.value = true }, modifier = Modifier.semantics {
                        contentDescription = strings("Тема")
                    }) {
                        // The glyph reflects the theme currently in effect, not the one that will
                        // be picked.
                        Text(if (darkTheme) "☾" else "☀", fontSize = 22.sp)
                    }
                    DropdownMenu(
                        expanded = themeMenuOpen.value,
                        onDismissRequest = { themeMenuOpen.value = false },
                    ) {
                        CustomerThemeMenu(preferences, strings, themeState, themeMenuOpen)
                    }
                }
            }
            // The update button appears only when the known latest version code is greater than
            // the installed one.
            if (latestVersionCode.longValue > versionCode) {
                OutlinedButton(onClick = { openAppUpdate(context, error) }) {
                    CustomerText("Обновить приложение")
                }
            }
            // Screens are selected by these literal names, which must match the values assigned to
            // screen elsewhere character for character. Any name not matched here falls through to
            // the account branches below.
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
                    // While a connection job is pending, its own message replaces the regular
                    // status text.
                    CustomerText(if (pendingConnection.value != null)
                        pendingMessage.value else statusText,
                        titleColor,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold)
                    // The first-connection note appears only while connecting, or while running
                    // and the check is still "checking".
                    if (firstConnection.value && (pendingConnection.value != null ||
                                vpnState.value.isRunning && connectionCheck.value == "checking")) {
                        CustomerText(
                            "При первом подключении подготовка доступа может занять больше времени. VPNBox проверяет соединение автоматически.",
                            scheme.onSurfaceVariant,)
                    }
                    // Retry and support are offered only when the VPN is up but the connection
                    // check has failed.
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
                        // The supportFromError flag is set here and cleared by the Help card on
                        // the account screen, so the help screen can tell which path led to it.
                        TextButton(
                            onClick = {
                                supportFromError.value = true
                                screen.value = "Помощь"
                            }
                        ) { CustomerText("Служба поддержки") }
                    }
                    // A blank token means no account yet, so the trial is offered. With an account
                    // and no active subscription, the user is pointed to the account screen
                    // instead.
                    if (!subscriptionActive) {
                        CustomerText(
                            if (token.value.isBlank()) "Три дня бесплатно при регистрации"
                            else "Проверьте подписку в аккаунте",
                            scheme.onSurfaceVariant,
                        )
                    }
                    // The button is disabled only while connectReady is set and the VPN is not
                    // running. A running VPN always leaves it tappable.
                    Button(
                        onClick = {
                            onConnectClick(onVpnAction, subscriptionActive, scope, pendingConnection, vpnState,
                                countries, selectedCountry, error, pendingMessage, context, preferences, model,
                                onConnectLink, token, status, firstConnection, connectionNote, screen, refreshTick)
                        },
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 50.dp),
                        enabled = !connectReady.value || vpnState.value.isRunning,
                    ) {
                        ConnectButtonLabel(subscriptionActive, pendingConnection, vpnState, token)
                    }
                }
                Card(
                    onClick = { screen.value = "Страны" },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ListItem(
                        headlineContent = { SelectedCountryHeadline(strings, selectedCountry) },
                        supportingContent = { CustomerText("Выбор страны") },
                        trailingContent = { Text("›") },
                    )
                }
            } else if (screen.value == "Страны") {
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
                            // Rows come from the empty code first, which stands for automatic
                            // choice, followed by the country codes sorted by their localized
                            // names. They are taken in pairs.
                            row.forEach { countryCode ->
                                val selected = selectedCountry.value == countryCode
                                // Country choice is locked while the VPN runs or a connection is
                                // pending. The hint above tells the user to disconnect first.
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
                                        // The fallback label covers entries that
                                        // catalogCountryName cannot name.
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
                            // The list holds one more entry than there are countries, because of
                            // the automatic choice. With an odd total, such as two countries plus
                            // automatic, the last row holds one card. The spacer keeps that card
                            // at half width instead of stretching it across the row.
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
                // This is rebuilt on every recomposition, so it always reflects the current status
                // text and the installed version code.
                val diagnostics = "Android ${Build.VERSION.RELEASE} · VPNBox $versionCode\n${strings(statusText)}"
                // optString gives an empty string for a missing key. A null status is mapped to
                // empty too, so the copy button appears only when a reference is present.
                val supportRef = status.value?.optString("supportRef") ?: ""
                if (supportRef.isNotBlank()) {
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("VPNBox", supportRef))
                    }) {
                        SupportRefLabel(strings, supportRef)
                    }
                }
                // The checkbox starts unchecked. Because it sits inside the screen key, it resets
                // whenever the user leaves the help screen.
                val attachDiagnostics = rememberSaveable { mutableStateOf(false) }
                CustomerText(diagnostics, scheme.onSurfaceVariant)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = attachDiagnostics.value,
                        onCheckedChange = { attachDiagnostics.value = it },
                    )
                    CustomerText("Приложить эти сведения к письму")
                }
                OutlinedButton(onClick = {
                    sendSupportEmail(diagnostics, supportRef, context, attachDiagnostics, error)
                }) {
                    CustomerText("Написать в поддержку")
                }
            } else if (token.value.isBlank()) {
                // This branch serves any screen not matched above, in practice "Аккаунт", while
                // the token is blank, meaning no one is signed in.
                if (!emailCodeMode.value) {
                    CustomerText(
                        if (createAccount.value) "Создайте аккаунт — первые 3 дня бесплатно"
                        else "Войдите в свой аккаунт",
                        titleColor,
                    )
                    // The field keeps what the user typed, but the action receives the trimmed
                    // login. The value is recomputed on every recomposition, so the click sees the
                    // latest text.
                    val trimmedLogin = login.value.trim()
                    // Typing a new login clears the previous error, whereas editing the password
                    // leaves it in place.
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
                    if (error.value.isNotEmpty()) {
                        CustomerText(error.value, scheme.error)
                    }
                    Button(
                        onClick = {
                            job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                                pendingOrder, countries, token, status, codeSent, createAccount, screen,
                                passwordLoginAction(trimmedLogin, preferences, password, createAccount, token))
                        },
                        enabled = !busy.value,
                    ) {
                        CustomerText(if (createAccount.value) "Создать аккаунт" else "Войти")
                    }
                    // Switching between sign-in and sign-up clears the error left over from the
                    // other mode.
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
                    Button(
                        onClick = {
                            job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                                pendingOrder, countries, token, status, codeSent, createAccount, screen,
                                emailCodeLoginAction(preferences, email, codeSent, code, token))
                        },
                        enabled = !busy.value &&
                            email.value.contains('@') &&
                            (!codeSent.value || code.value.length == 8),
                    ) {
                        CustomerText(if (codeSent.value) "Войти" else "Получить код входа")
                    }
                    if (codeSent.value) {
                        // Going back to edit the address also clears the typed code.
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
                // With no status loaded, only the refresh and sign-out buttons below are shown.
                val account = status.value
                if (account != null) {
                    var title: String
                    if (account.optBoolean("active")) {
                        title = strings(if (account.optBoolean("trial")) "Пробный доступ" else "Подписка активна")
                        val expires = account.optString("expires")
                        if (expires.isNotEmpty()) {
                            // The expiry text is optional. An empty "expires" leaves the title
                            // without a date.
                            val expiresText = runCatching {
                                // expires is parsed as an ISO yyyy-MM-dd date. If parsing fails,
                                // the raw string is shown instead of dropping the date.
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
                    // throw when the key is missing. The status object must carry "plans", and
                    // each plan must carry "id" and "days".
                    val plans = account.getJSONArray("plans")
                    for (index in 0 until plans.length()) {
                        val plan = plans.getJSONObject(index)
                        // Plan selection is locked while a request runs or while an order is
                        // awaiting confirmation. A pendingOrder of 0 means no order is pending.
                        OutlinedButton(
                            onClick = { selectedPlan.intValue = plan.getInt("id") },
                            enabled = !busy.value && pendingOrder.intValue == 0,
                        ) {
                            PlanButtonLabel(strings, plan)
                        }
                        if (selectedPlan.intValue == plan.getInt("id")) {
                            val days = plan.getInt("days")
                            // The new term starts at the later of the current expiry (expiresAt in
                            // epoch seconds, 0 when absent) and now. For example, with 10 days
                            // left and a 30-day plan the date is 40 days ahead. An expired or
                            // missing expiry gives now plus 30 days. The result is shown as a
                            // local date in the device's zone.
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
                            // Paying also requires the server to report checkoutAvailable.
                            Button(
                                onClick = {
                                    job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                                        pendingOrder, countries, token, status, codeSent, createAccount, screen,
                                        checkoutAction(plan, context, preferences, token, pendingOrder))
                                },
                                enabled = !busy.value &&
                                    pendingOrder.intValue == 0 &&
                                    account.optBoolean("checkoutAvailable"),
                            ) {
                                PayButtonLabel(strings, plan)
                            }
                        }
                    }
                    // Any positive pendingOrder means a payment is awaiting confirmation.
                    if (pendingOrder.intValue > 0) {
                        CustomerText("Ждём подтверждения оплаты", scheme.primary)
                    }
                    if (!account.optBoolean("checkoutAvailable")) {
                        CustomerText("Приём криптоплатежей пока не подключён", titleColor)
                    }
                }
                // The button only increments refreshTick. It passes no other data.
                OutlinedButton(
                    onClick = { refreshTick.intValue += 1 },
                    enabled = !busy.value,
                ) {
                    CustomerText("Обновить статус")
                }
                TextButton(
                    onClick = {
                        job(scope, busy, error, model, onVpnAction, preferences, pendingConnection,
                            pendingOrder, countries, token, status, codeSent, createAccount, screen,
                            signOutAction(onVpnAction, preferences, pendingConnection, token, vpnState, status,
                                countries, createAccount, pendingOrder))
                    },
                    enabled = !busy.value,
                ) {
                    CustomerText("Выйти")
                }
            }
            // These extras render after the account branch, below either the login form or the
            // subscription panel, on the account screen only.
            if (screen.value == "Аккаунт") {
                CustomerAppRoutingSetting()
                // The shortcut back to connecting appears only when countries are available and
                // the subscription is active.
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
                TextButton(onClick = { deleteAccountOpen.value = true }) { CustomerText("Удалить аккаунт") }
            }
            // A single progress bar covers every job started from this screen.
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // On "Аккаунт" with no token in password mode, the login form already shows the error
            // above its button, so it is skipped here to avoid showing it twice. Every other case
            // shows it at the bottom.
            if (error.value.isNotEmpty() &&
                (screen.value != "Аккаунт" || token.value.isNotBlank() || emailCodeMode.value)
            ) {
                CustomerText(error.value, scheme.error)
            }
        }
    }
}
