/*
 * Defines composable lambdas with a RowScope receiver that pass fixed strings to CustomerText, so
 * they fit slots expecting that receiver.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Button labels used by MobileUpdateActivity.
 */
val AllowInAndroidButtonText: @Composable RowScope.() -> Unit = {
    CustomerText("Разрешить в Android")
}

/**
 * Shares the RowScope signature above, so either label can fill the same slot.
 */
val BackTextButtonText: @Composable RowScope.() -> Unit = {
    CustomerText("Вернуться")
}
