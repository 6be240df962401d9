package com.belvetec.ang.ui.main

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the customer screen needs so it can be passed around as a composable content
 * function taking (Composer, Int). Most fields share the type MutableState<*>, so swapping two
 * still compiles but binds the wrong state.
 */
private class CustomerScreenLambda68(
    val colorScheme: ColorScheme,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val intState3: MutableIntState,
    val longValue4: Long,
    val context: Context,
    val strings: CustomerStrings,
    val text: String,
    val longValue8: Long,
    val state9: MutableState<*>,
    val scope: CoroutineScope,
    val model: MainViewModel,
    val onDone: () -> Unit,
    val preferences: SharedPreferences,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: MutableState<*>,
    val state18: MutableState<*>,
    val intState19: MutableIntState,
    val derivedState: State<*>,
    val flag21: Boolean,
    val state22: MutableState<*>,
    val state23: MutableState<*>,
    val state24: MutableState<*>,
    val flag25: Boolean,
    val state26: MutableState<*>,
    val longState27: MutableLongState,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val onChange: (Any?) -> Unit,
    val state31: MutableState<*>,
    val state32: MutableState<*>,
    val state33: MutableState<*>,
    val state34: MutableState<*>,
    val state35: MutableState<*>,
    val state36: MutableState<*>,
    val state37: MutableState<*>,
    val state38: MutableState<*>,
    val state39: MutableState<*>,
    val state40: MutableState<*>,
    val intState41: MutableIntState,
    val state42: MutableState<*>,
    val state43: MutableState<*>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match the parameter order of renderCustomerScreen exactly. The
        // composer and change flags are forwarded as received, so recomposition skipping keeps
        // working.
        renderCustomerScreen(
            colorScheme,
            state1, state2, intState3, longValue4, context, strings, text,
            longValue8, state9, scope, model, onDone,
            preferences, state14, state15, state16, state17, state18,
            intState19, derivedState, flag21, state22, state23, state24,
            flag25, state26, longState27, state28, state29,
            onChange, state31, state32, state33, state34, state35,
            state36, state37, state38, state39, state40,
            intState41, state42, state43,
            composer, changed
        )
    }
}
