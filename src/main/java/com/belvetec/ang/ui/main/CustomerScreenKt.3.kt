package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import com.belvetec.ang.R

// Themed scaffold of the customer screen with the bottom navigation bar and the about dialog.
@Composable
private fun CustomerScreenLayout(
    colorScheme: ColorScheme,
    selectedTab: MutableState<String>,
    pendingText: MutableState<String>,
    accountTaps: MutableIntState,
    showAbout: MutableState<Boolean>,
    content: @Composable (PaddingValues) -> Unit
) {
    MaterialTheme(colorScheme = colorScheme) {
        Scaffold(
            containerColor = colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = {
                CustomerBottomBar(
                    colorScheme = colorScheme,
                    selectedTab = selectedTab,
                    pendingText = pendingText,
                    accountTaps = accountTaps
                )
            },
            content = content
        )

        // Drawn inside MaterialTheme, so the dialog uses the same color scheme as the scaffold.
        if (showAbout.value) {
            CustomerAbout(onClose = { showAbout.value = false })
        }
    }
}

// Switches to the given tab, clears the pending text and counts taps on the account tab.
private fun selectTab(
    tab: String,
    selectedTab: MutableState<String>,
    pendingText: MutableState<String>,
    accountTaps: MutableIntState
) {
    selectedTab.value = tab
    // The pending text is cleared on every tab tap, including a tap on the current tab.
    pendingText.value = ""
    // Every tap on the account tab is counted, even when it is already selected.
    if (tab == "Аккаунт") {
        accountTaps.intValue += 1
    }
}

@Composable
private fun CustomerBottomBar(
    colorScheme: ColorScheme,
    selectedTab: MutableState<String>,
    pendingText: MutableState<String>,
    accountTaps: MutableIntState
) {
    NavigationBar(containerColor = colorScheme.surface) {
        // The labels double as the values stored in selectedTab, so renaming one also has to
        // change the "Аккаунт" checks here and in selectTab.
        listOf(
            "Главная" to R.drawable.vpnbox_home,
            "Страны" to R.drawable.vpnbox_globe,
            "Аккаунт" to R.drawable.vpnbox_account
        ).forEach { (tab, icon) ->
            // The account tab stays highlighted while the help page is open.
            val selected = selectedTab.value == tab || tab == "Аккаунт" && selectedTab.value == "Помощь"
            // The click lambda is kept across recompositions and rebuilt only when selectedTab or
            // tab changes, so pendingText and accountTaps stay the ones captured when it was
            // built.
            val onClick = remember(selectedTab, tab) { { selectTab(tab, selectedTab, pendingText, accountTaps) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { Icon(painterResource(icon), contentDescription = null) },
                label = { CustomerText(text = tab) }
            )
        }
    }
}
