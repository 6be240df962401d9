package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun applyServiceTag(context: Context, current: MutableState<String>, tag: String) {
    // Returns without saving or broadcasting when the tag is unchanged or the save fails, so the
    // state changes only after a successful save.
    if (currentTheme(current) == tag || !CustomerStrings.save(tag)) return
    setCurrentTheme(current, tag)
    // Tell the running service about the new tag.
    context.sendBroadcast(
        Intent("app.vpnbox.pilot.action.service")
            .setPackage(context.packageName)
            .putExtra("key", 90018)
    )
}

@Composable
private fun ColumnScope.themeDropdownItems(
    preferences: SharedPreferences,
    strings: CustomerStrings,
    current: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
) {
    // The Russian label itself is stored under "themeMode"; strings only translates it for
    // display.
    listOf("Как в системе", "Светлая", "Тёмная").forEach { value ->
        DropdownMenuItem(
            text = {
                val label = strings.invoke(value)
                Text(if (value == checkedTheme(current)) "✓ $label" else label)
            },
            onClick = {
                setCheckedTheme(current, value)
                preferences.edit().putString("themeMode", value).apply()
                setMenuOpen(menuExpanded, false)
            },
        )
    }
}

private fun openMobileUpdate(context: Context, status: MutableState<String>) {
    // A failed startActivity shows an error message instead of propagating.
    runCatching {
        context.startActivity(
            Intent(context, MobileUpdateActivity::class.java),
        )
    }.onFailure { setErrorMessage(status, "Не удалось открыть обновление") }
}

private fun onConnectClick(
    onStop: () -> Unit,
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
    logAction: (String) -> Unit,
    connectionStep: MutableState<String>,
    connectionPercent: MutableState<String>,
    connectionDetail: MutableState<String>,
    connectionTarget: MutableState<String>,
    currentScreen: MutableState<String>,
    connectAttempts: MutableIntState,
) {
    // Branch order matters: a pending attempt is cancelled before the running state is checked, so
    // a tap during connecting never calls onStop.
    when {
        // A connection attempt is in progress: cancel it.
        activeJob(connectionJob) != null -> {
            // Cancel, then clear the job, so the next tap falls through to the running or connect
            // branch.
            activeJob(connectionJob)?.cancel()
            setActiveJob(connectionJob, null)
        }
        mainUiState(viewState).isRunning -> onStop()
        else -> {
            val choices = connectionChoices(
                availableConnections(availableConnections),
                selectedCountry(selectedCountry),
            )
            // Without a connectable state or any choices, the tap opens the account screen and
            // counts the attempt instead of connecting.
            if (connectable && choices.isNotEmpty()) {
                Log.i("VPNBoxStartup", "connect-tapped")
                // Clears the error left by an earlier attempt before the new one starts.
                setErrorMessage(errorMessage, "")
                setStatusMessage(statusMessage, "Проверяем доступ через эту сеть…")
                // The job is stored so a second tap can cancel it; connectCustomer also receives
                // the holder.
                setActiveJob(
                    connectionJob,
                    scope.launch {
                        connectCustomer(
                            context,
                            choices,
                            preferences,
                            model,
                            logAction,
                            onStop,
                            connectionStep,
                            connectionPercent,
                            availableConnections,
                            selectedCountry,
                            connectionDetail,
                            errorMessage,
                            connectionTarget,
                            connectionJob,
                        )
                    },
                )
            } else {
                setCurrentScreen(currentScreen, "Аккаунт")
                setAttemptCount(connectAttempts, attemptCount(connectAttempts) + 1)
            }
        }
    }
}

private fun selectCountry(
    value: String,
    preferences: SharedPreferences,
    selectedCountry: MutableState<String>,
    currentScreen: MutableState<String>,
) {
    setSelectedCountry(selectedCountry, value)
    // Persisted before switching screens, so the choice survives a restart.
    preferences.edit().putString("country", value).apply()
    setCurrentScreen(currentScreen, "Главная")
}

@Composable
private fun RowScope.ConnectButtonLabel(
    running: Boolean,
    job: MutableState<Job?>,
    viewState: State<MainUiState>,
    url: MutableState<String>,
) {
    CustomerText(
        when {
            // Same order as onConnectClick, so the label matches what a tap does.
            activeJob(job) != null -> "Отменить"
            mainUiState(viewState).isRunning -> "Отключить"
            running -> "Подключить"
            subscriptionUrl(url).isBlank() -> "Начать бесплатно"
            else -> "Моя подписка"
        },
    )
}

@Composable
private fun CurrentCountryLabel(
    strings: CustomerStrings,
    state: MutableState<String>,
) {
    val selected = selectedCountry(state)
    // A value with no catalog name shows as automatic.
    CustomerText(catalogCountryName(selected, strings.locale) ?: "Автоматически")
}

@Composable
private fun RowScope.CopySupportNumberLabel(strings: CustomerStrings, number: String) {
    Text(strings.format("Скопировать номер для поддержки · {0}", number))
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
