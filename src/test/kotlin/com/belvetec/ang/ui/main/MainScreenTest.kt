/*
 * Hosts MainScreen in a bare ComponentActivity with a MainViewModel built directly on the
 * Robolectric application, without MainActivity. The tests check the group tabs and their counts,
 * that selecting a server removes the clipboard-import prompt, that a search query outlives
 * saved-state restore, and that resuming the activity reloads servers stored in the meantime.
 */
package com.belvetec.ang.ui.main

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()

    // The rule's host activity is not in the app's manifest.
    init {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @Test
    fun opensWithItsGroupsAndSelects() {
        MmkvManager.init(app)
        MmkvManager.encodeSubscription("s1", SubscriptionItem("Группа", ""))
        // A goes into subscription s1, named "Группа", and B into group "", which is shown as "Мои
        // серверы"; each tab therefore counts one server.
        AngConfigManager.importBatchConfig("vless://u@localhost:443#A", "s1", true)
        AngConfigManager.importBatchConfig("vless://u@localhost:444#B", "", true)
        val vm = MainViewModel(app)
        rule.setContent { MainScreen(vm, vm::onAction) {} }
        rule.onNodeWithText("Группа (1)").assertExists()
        rule.onNodeWithText("Мои серверы (1)").assertExists()
        val prompt = rule.onNodeWithText("Импорт из буфера обмена").assertExists()
        rule.onNodeWithText("B").performClick()
        // The prompt node was captured before the click and must be gone after B is selected.
        prompt.assertDoesNotExist()
    }

    @Test
    fun searchOutlivesRecreationAndResumeReloads() {
        MmkvManager.init(app)
        AngConfigManager.importBatchConfig("vless://u@localhost:443#A", "", true)
        val vm = MainViewModel(app)
        // Content is set through the restoration tester instead of the rule, so
        // emulateSavedInstanceStateRestore can rebuild the composition from its saved state.
        val restore = StateRestorationTester(rule)
        restore.setContent { MainScreen(vm, vm::onAction) {} }
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithText("Поиск").performTextInput("zz")
        restore.emulateSavedInstanceStateRestore()
        // No stored server contains "zz", so the empty-result text appears only if the query
        // survived the restore.
        rule.onNodeWithText("Ничего не найдено").assertExists()
        // Another screen stores a server meanwhile.
        AngConfigManager.importBatchConfig("vless://u@localhost:444#Bzz", "", true)
        // Stepping back to STARTED and forward to RESUMED runs the resume path; "Bzz" matches the
        // kept query, so it shows only if the list was reloaded and still filtered.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Bzz").assertExists()
    }
}
