// Stand-in for the device, for runs on this machine (README): starts the backend stand-in, launches
// MainActivity in Robolectric, plays the steps of -Dsteps=FILE (else standard input, which under
// surefire is not the console), prints the screen after each, and opens this app's activities and
// runs its services as the system would. Besides this app, the phone has three apps that a person
// can open: Почта, Карты and Банк.
package stubs.device

import android.app.*
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.*
import android.net.VpnService
import android.os.*
import android.view.*
import android.webkit.WebView
import androidx.compose.ui.semantics.*
import androidx.compose.ui.semantics.SemanticsProperties as P
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.belvetec.ang.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import java.io.*
import java.time.Duration
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
// A small phone's screen: under Robolectric, a text field inside a dialog never lets Compose become
// idle from 360dp width up.
@Config(qualifiers = "w320dp-h800dp")
class DeviceRun {
    // Effects resume on the main thread, as on a device (by default the rule resumes them on the
    // thread that ends their wait, and a dialog's state written from there is lost).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityScenario<Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val started = ArrayList<String>()
    private var foreign: Intent? = null

    @Test
    fun run() {
        // Robolectric prints each broadcast on stderr; noise in a run.
        System.setErr(object : PrintStream(System.err, true) {
            override fun format(f: String, vararg a: Any?) = if (f.startsWith("Intent = %s")) this else super.format(f, *a)
        })
        BackendStandIn.start()
        val pm = shadowOf(app.packageManager)
        for ((label, id) in listOf("Почта" to "org.example.mail", "Карты" to "org.example.maps", "Банк" to "org.example.bank")) {
            pm.installPackage(PackageInfo().apply { packageName = id; applicationInfo = ApplicationInfo().apply { packageName = id; nonLocalizedLabel = label } })
            val main = ComponentName(id, "$id.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        open(Intent(app, MainActivity::class.java).putExtra("servers", System.getProperty("launch") == "servers"))
        val lines = System.getProperty("steps").orEmpty().let { if (it.isEmpty()) System.`in`.reader().readLines() else File(it).readLines() }
        for (line in listOf("screen") + lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            runCatching { step(line.substringBefore(' '), line.substringAfter(' ', "").trim()) }
                .onFailure { println("! " + "${it.message}".replace(Regex("\\s+"), " ").take(200)) }
            system()
            runCatching { compose.waitForIdle() }
            system()
            println(screen())
            windows().flatMap(::webTexts).forEach(::println)
        }
    }

    private fun step(word: String, arg: String) {
        when (word) {
            "tap" -> find(shows(arg)).performClick()
            "type" -> find(hasSetTextAction() and shows(arg.substringBefore(" = "))).performTextReplacement(arg.substringAfter(" = ", ""))
            // The person reads the code mailed to ADDRESS and types it in.
            "mail" -> step("type", "Код из письма = " + (BackendStandIn.mail(arg) ?: error("no mail to $arg")))
            // The back key goes to the window on top (a dialog's, else the activity's).
            "back" -> windows().last().let { v -> listOf(0, 1).forEach { v.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
            // `wait SECONDS TEXT` ends early once TEXT shows, not disabled.
            "wait" -> arg.substringAfter(' ', "").let { text ->
                // The screen is printed the moment TEXT shows, too: the app may move on before the step ends.
                if (until(arg.substringBefore(' ').toDoubleOrNull() ?: 1.0) {
                    text.isNotEmpty() && compose.onAllNodes(shows(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
                }) println(screen())
            }
            "screen" -> {}
            // Drawing needs -Drobolectric.graphicsMode=NATIVE, which works on x86_64 only.
            "shot" -> if (System.getProperty("robolectric.graphicsMode") != "NATIVE") println("cannot draw on this machine")
            else windows().last().let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
                .compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(arg))
            "intents" -> println(started.joinToString("\n")).also { started.clear() }
            // The person grants the VPN consent once asked; the device keeps it, as Android does.
            "allow" -> {
                check(until(30.0) {
                    runCatching { stack.last().onActivity { shadowOf(it).receiveResult(VpnService.prepare(it)!!, Activity.RESULT_OK, null) } }.isSuccess
                }) { "no VPN consent was asked" }
                ShadowVpnService.setPrepareResult(null)
            }
            // The person allows installs from this app in the settings screen it opened, and returns.
            "permit" -> {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                stack.last().onActivity { shadowOf(it).receiveResult(foreign!!, Activity.RESULT_OK, null) }
            }
            else -> error("no such step")
        }
    }

    // Real time passes for the app's threads; the main looper's and Compose's clocks move along.
    private fun until(seconds: Double, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            system()
        }
        return false
    }

    // A clickable node first, scrolled into view.
    private fun find(m: SemanticsMatcher): SemanticsNodeInteraction {
        val clickable = compose.onAllNodes(m and hasClickAction())
        val found = if (clickable.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(m) else clickable
        // With a dialog open, its window (the last root) comes first.
        return if (compose.onAllNodes(isRoot()).fetchSemanticsNodes().size > 1) found.onLast() else found.onFirst()
            .also { runCatching { it.performScrollTo() } }
    }

    // The system's part: this app's activities opened, its services run and stopped.
    private fun system() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val ours = intent.resolveActivity(app.packageManager)?.packageName == app.packageName
            started += intent.toUri(0) + if (ours) " (opened)" else ""
            val top = stack.last()
            var onTop = false
            top.onActivity {
                onTop = it.componentName == intent.component && app.packageManager.getActivityInfo(it.componentName, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
            }
            when {
                // A singleTop activity on top gets the intent. The installer's callback carries the
                // status the system adds: a non-system installer needs the person's confirmation.
                ours && onTop -> top.onActivity {
                    if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
                }
                ours -> open(intent)
                else -> foreign = intent
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            runCatching {
                services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                    .startCommand(0, 1)
            }.onFailure { services.remove(name); println("! $name crashed: $it") }
        }
        services.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key)?.destroy() }
        while (stack.size > 1 && runCatching { var f = false; stack.last().onActivity { f = it.isFinishing }; f }.getOrDefault(true)) {
            stack.removeAt(stack.lastIndex).close()
            stack.last().moveToState(Lifecycle.State.RESUMED)
        }
    }

    private fun open(intent: Intent) {
        stack.lastOrNull()?.moveToState(Lifecycle.State.CREATED)
        stack += ActivityScenario.launch(intent)
        shadowOf(app).clearNextStartedActivities()
    }

    // A WebView (the licences page) shows the HTML it was given: its text is printed.
    private fun webTexts(v: View): List<String> = when (v) {
        is WebView -> listOfNotNull(shadowOf(v).lastLoadDataWithBaseURL?.data?.replace(Regex("<[^>]*>|\\s+"), " ")?.trim())
        is ViewGroup -> (0 until v.childCount).flatMap { webTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun windows() = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map(wm::getRootView).filter { it.isShown } }

    // Each window (a dialog is one more): [a control], <a field: its value>, (busy), plain text.
    private fun screen() = compose.onAllNodes(isRoot()).fetchSemanticsNodes(false).joinToString("\n-- window\n") { root ->
        fun walk(node: SemanticsNode): List<String> {
            val item = item(node.config)
            val inner = node.children.flatMap(::walk)
            // A control with its texts in merged children (a card around a list item)
            return if (item == "[]" || item == "[ (disabled)]") listOf(inner.joinToString(" ", "[", item.drop(1)))
            else listOfNotNull(item) + inner
        }
        (walk(root).joinToString("  ") + "  ").replace(Regex("(.{1,110}|.+?)  "), "$1\n").trim()
    }

    private fun texts(c: SemanticsConfiguration) = c.getOrNull(P.Text).orEmpty().map { it.text } + c.getOrNull(P.ContentDescription).orEmpty()

    // TEXT is one of a node's texts, or all of them as printed.
    private fun shows(t: String) = SemanticsMatcher(t) { texts(it.config).let { x -> t in x || x.joinToString(" ") == t } }

    private fun item(c: SemanticsConfiguration): String? {
        val text = texts(c).joinToString(" ")
        val off = if (P.Disabled in c) " (disabled)" else ""
        val on = if ("${c.getOrNull(P.ToggleableState)}" == "On" || c.getOrNull(P.Selected) == true) "✓ " else ""
        val value = c.getOrNull(P.EditableText)?.text
        return when {
            value != null -> "<$text: ${if (P.Password in c) "*".repeat(value.length) else value}$off>"
            SemanticsActions.OnClick in c -> "[$on$text$off]"
            P.ProgressBarRangeInfo in c -> "($text busy)"
            else -> text.ifEmpty { null }
        }
    }
}
