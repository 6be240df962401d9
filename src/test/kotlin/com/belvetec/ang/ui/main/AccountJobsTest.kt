/*
 * Exercises the main screen's account functions against the backend started in a field. It covers
 * password and email-code sign-in, per-status error texts, the refresh that imports routes, order
 * placement with payment polling, sign-out, and device reporting. State the screen keeps in
 * Compose holders is created here as plain mutableStateOf values and passed to each function;
 * results are read from those holders and from the mobile-account SharedPreferences. Backend
 * behaviour is tuned through system properties, and console() captures text printed to stdout.
 * Errors are compared by prefix through fails().
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.*
import com.belvetec.ang.handler.MmkvManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit 4 builds a new instance for each test, so start() runs once per test.
     */
    val backend = BackendStandIn.start()
    val app = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("mobile-account", 0)
    val vm = MainViewModel(app)
    val token = mutableStateOf("")
    val password = mutableStateOf("")
    val register = mutableStateOf(true)
    val account = mutableStateOf<JSONObject?>(null)
    val pendingConnection = mutableStateOf<Job?>(null)
    val available = mutableStateOf(emptyMap<String, List<String>>())
    val country = mutableStateOf("")
    val order = mutableIntStateOf(0)
    val message = mutableStateOf("")
    var toggles = 0
    /**
     * Counts calls to the VPN toggle; losing access and signing out each call it once.
     */
    val toggle: () -> Unit = { toggles++ }

    /**
     * Only the first text.length characters of the thrown message are compared, so tests pin a
     * prefix; a block that does not throw gives null and fails.
     */
    fun fails(text: String, block: suspend () -> Unit) =
        assertEquals(text, runCatching { runBlocking { block() } }.exceptionOrNull()?.message?.take(text.length))

    fun signIn(name: String, pass: String = "secret-pass") = runBlocking {
        password.value = pass
        signInWithPassword(name, prefs, password, register, token)
    }

    suspend fun refresh() = refresh(prefs, vm, toggle, 1L, token, account, pendingConnection, available, mutableStateOf(false), country)

    /**
     * Sends key 11, the service's answer to key 1, so the screen treats the VPN as running; idling
     * delivers it at once.
     */
    fun running() = app.sendBroadcast(Intent("app.vpnbox.pilot.action.activity").putExtra("key", 11))
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * System.out is replaced by an autoflushing buffer and restored in finally, even when the
     * block throws.
     */
    fun console(block: suspend () -> Unit): String {
        val out = System.out
        val text = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        try { runBlocking { block() } } finally { System.setOut(out) }
        return text.toString()
    }

    @Test
    fun passwordChecksThenRegisterAndSignIn() {
        // The server's texts would differ.
        fails("Введите свою почту или логин") { signIn("") }
        fails("Адрес слишком") { signIn("a".repeat(255)) }
        // 9 and 129 characters are refused and 128 passes on the next line, bracketing the
        // accepted upper length.
        for (n in listOf(9, 129)) fails("Пароль VPNBox") { signIn("ann", "x".repeat(n)) }
        signIn("ann", "x".repeat(128))
        // After registration the token equals the stored session, the typed password is cleared,
        // and firstAccess is set.
        assertEquals(listOf(prefs.getString("session", null), "", true), listOf(token.value, password.value, prefs.getBoolean("firstAccess", false)))
        fails("Логин уже занят") { signIn("ann") }
        // A failed registration keeps the typed password.
        assertEquals("secret-pass", password.value)
        register.value = false
        signIn("ann", "x".repeat(128))
        // Signing in instead of registering stores firstAccess as false.
        assertFalse(prefs.getBoolean("firstAccess", true))
    }

    @Test
    fun statusTextsAndCatalogFallback() {
        // call takes a path, a token and an optional JSON body.
        fun bad(text: String, path: String, data: JSONObject?, t: String = "") = fails(text) { call(path, t, data) }
        val wrong = JSONObject().put("name", "bob").put("password", "wrong-pass-1")
        bad("Проверьте введённые данные", "first-open", JSONObject())
        bad("Проверьте адрес", "login", JSONObject().put("name", "b b"))
        bad("Проверьте код из письма", "verify", JSONObject().put("email", "x@y.example").put("code", "1"))
        bad("Войдите снова", "account", null, "stale")
        // Five wrong attempts give the wrong-credentials text; the sixth gives a rate-limit text.
        repeat(5) { bad("Неверный логин или пароль", "login", wrong) }
        bad("Слишком много", "login", wrong)

        val tried = mutableListOf<String>()
        // Records the origin it was called with and always throws a 502 gateway failure.
        val gateway = { o: String -> tried += o; throw AccountOrigin.GatewayUnavailable(502) }
        // With true, a first gateway failure is retried and the second call succeeds; with false,
        // the first failure is thrown. Both calls hit the same origin, which makes two entries.
        AccountOrigin.request(true) { if (tried.isEmpty()) gateway(it) else JSONObject() }
        fails("Сервис временно") { AccountOrigin.request(false, gateway) }
        assertEquals(List(2) { "https://service.example" }, tried)
    }

    @Test
    fun emailCodeSignInTakesTwoSteps() {
        val sent = mutableStateOf(false)
        val code = mutableStateOf("")
        // The address carries spaces; the code printed for it appears under the trimmed form.
        val step = suspend { verifyEmail(prefs, mutableStateOf(" cat@mail.example "), sent, code, token) }
        // The first run only sends a code: sent becomes true and no token is stored.
        val text = console(step)
        assertTrue(sent.value && token.value.isEmpty())
        // The code is read back from the captured console text.
        code.value = Regex("cat@mail.example: (\\d+)").find(text)!!.groupValues[1]
        runBlocking { step() }
        // The second run clears sent and the code, stores the session as the token, and sets
        // firstAccess.
        assertEquals(listOf(false, "", prefs.getString("session", null), true), listOf(sent.value, code.value, token.value, prefs.getBoolean("firstAccess", false)))
    }

    @Test
    fun refreshImportsOnceAndInactiveLosesRoutes() = runBlocking {
        signIn("dan")
        // ZZ is not among the returned countries, so refresh clears the choice.
        country.value = "ZZ"
        refresh()
        val data = account.value!!
        assertTrue(data.getBoolean("active") && data.getBoolean("trial") && data.getJSONArray("plans").length() == 3)
        assertEquals(data.getLong("expiresAt") to "", prefs.getLong("expiresAt", 0) to country.value)
        // The refresh turns the catalog into routes per country, here 2 for DE and 1 each for NL,
        // FI and SE.
        assertEquals(mapOf("DE" to 2, "NL" to 1, "FI" to 1, "SE" to 1), available.value.mapValues { it.value.size })
        val group = prefs.getString("group", null)
        refresh()
        // A second refresh leaves one subscription, the same group, rather than importing again.
        assertEquals(listOf(group), MmkvManager.decodeSubscriptions().map { it.first })

        // The stand-in has no call that ends an account.
        @Suppress("UNCHECKED_CAST")
        (((System.getProperties()["backend.state"] as Map<*, *>)["accounts"] as Map<*, *>)["dan"] as MutableMap<String, Any>)["expiresAt"] = 0L
        running()
        // An open pending connection must be cancelled when access ends.
        pendingConnection.value = Job()
        refresh()
        // After expiry: routes gone, pending job cancelled, accessDenied stored, and the running
        // VPN toggled off once.
        assertTrue(available.value.isEmpty() && pendingConnection.value!!.isCancelled && prefs.getBoolean("accessDenied", false) && toggles == 1)
    }

    @Test
    fun orderIsPolledUntilExpiredOrPaid() = runTest {
        signIn("eve")
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val buy = suspend { placeOrder(JSONObject().put("id", 1), activity, prefs, token, order) }
        val pay = suspend { checkPayment(prefs, order, token, vm, toggle, 1L, account, pendingConnection, available, mutableStateOf(false), country, message) }
        // A 2-second order lifetime makes the first order expire during polling; the property is
        // cleared so the next order does not.
        System.setProperty("backend.orderSeconds", "2")
        buy()
        System.clearProperty("backend.orderSeconds")
        // Placing an order opens the payment link in a new activity.
        val link = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("https://t.me", "${link.scheme}://${link.host}")
        assertEquals(order.intValue, prefs.getInt("pendingOrder", 0))
        pay()
        // Pending: 12 s between polls (virtual time).
        assertTrue(currentTime >= 12_000 && currentTime % 12_000 == 0L)
        assertEquals("Срок счёта истёк. Можно выбрать тариф снова", message.value)
        // Expiry clears both the in-memory order and the stored pendingOrder.
        assertFalse(order.intValue != 0 || prefs.contains("pendingOrder"))
        buy()
        assertTrue(backend.markPaid(order.intValue))
        pay()
        assertEquals("Оплата подтверждена", message.value)
        // Once paid, the account is no longer a trial.
        assertFalse(account.value!!.getBoolean("trial"))
    }

    @Test
    fun signOutAndA401EndTheSessionLocally() = runBlocking {
        signIn("fay")
        refresh()
        val group = prefs.getString("group", null)!!
        val old = token.value
        order.intValue = 5
        signOut(toggle, prefs, pendingConnection, token, mutableStateOf(MainUiState(isRunning = true)), account, available, register, order)
        // Sign-out removes the group's subscription, the account, the routes, the order and the
        // session, and stores signedOut.
        assertTrue(MmkvManager.decodeSubscription(group) == null && account.value == null && available.value.isEmpty() && order.intValue == 0 &&
            prefs.getBoolean("signedOut", false) && !prefs.contains("session") && token.value == "")

        // The job turns the old token's 401 into a sign-out.
        token.value = old
        prefs.edit().putString("session", old).putBoolean("signedOut", false).apply()
        running()
        val page = mutableStateOf("")
        // The job runs refresh with the rejected token; the 401 clears the token and session, sets
        // the message and page, and toggles the VPN a second time.
        coroutineScope { job(this, mutableStateOf(false), message, vm, toggle, prefs, pendingConnection, order, available, token, account, mutableStateOf(true), register, page) { refresh() } }
        assertEquals(listOf("Войдите снова", "", "Аккаунт", 2, true, null), listOf(message.value, token.value, page.value, toggles, prefs.getBoolean("signedOut", false), prefs.getString("session", null)))
        // A failed connection shows a text that each language has.
        coroutineScope { job(this, mutableStateOf(false), message, vm, toggle, prefs, pendingConnection, order, available, token, account, mutableStateOf(true), register, page) { throw java.io.IOException() } }
        // Any failure's text is one of customerStringIds.
        assertTrue(message.value in customerStringIds)
    }

    @Test
    fun deviceReportAndLatestVersion() {
        // Two reports print first-open 200 once, so the second report does not reach the backend
        // again.
        assertEquals(1, Regex("first-open 200").findAll(console { reportDevice(1L, prefs); reportDevice(1L, prefs) }).count())
        System.setProperty("backend.versionCode", "7")
        // latestVersion returns the version code the backend is told to announce.
        assertEquals(7L, runBlocking { latestVersion() })
    }
}
