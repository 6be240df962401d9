/*
 * Lets the customer-facing UI pick one of a fixed set of languages and show its text in that
 * language. CustomerLanguageProvider puts a CustomerStrings into the composition and sets the
 * layout direction from its tag. CustomerText and CustomerLanguageButton read it back through
 * LocalCustomerStrings, so both must run inside that provider. The button only reports the chosen
 * tag through onSelected, so the caller has to supply a new CustomerStrings before the text
 * changes.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit

const val CUSTOMER_LANGUAGE_CHANGED = 90018

internal val languageSetting = "vpnbox_customer_language"

/**
 * Keys are the tags compared against CustomerStrings.tag, and values are labels written in each
 * language's own script. The linked map keeps this order in the picker dialog.
 */
val customerLanguages = linkedMapOf(
    "ru" to "Русский",
    "en" to "English",
    "tg" to "Тоҷикӣ",
    "uz" to "Oʻzbekcha",
    "es" to "Español",
    "fr" to "Français",
    "de" to "Deutsch",
    "zh-Hans" to "简体中文",
    "ar" to "العربية",
)

/**
 * With no provider above it, reading this throws IllegalStateException rather than falling back to
 * a default language.
 */
val LocalCustomerStrings = staticCompositionLocalOf<CustomerStrings> {
    error("Customer language is missing")
}

/**
 * Only the tag "ar" switches to right-to-left; every other tag, such as "zh-Hans", gets
 * left-to-right.
 */
@Composable
fun CustomerLanguageProvider(strings: CustomerStrings, content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalCustomerStrings provides strings,
    LocalLayoutDirection provides if (strings.tag == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr,
) { content() }

/**
 * The text argument is the Russian source phrase, passed through the current CustomerStrings
 * before display; the other parameters go to Text unchanged.
 */
@Composable
fun CustomerText(
    text: String,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
) = Text(
    text = LocalCustomerStrings.current(text),
    color = color,
    style = style,
    fontSize = fontSize,
    fontWeight = fontWeight,
)

@Composable
fun CustomerLanguageButton(onSelected: (String) -> Unit) {
    val strings = LocalCustomerStrings.current
    // Plain remember, so the open or closed state is lost if the activity is recreated.
    var dialogOpen by remember { mutableStateOf(false) }
    // getValue throws if the current tag is missing from customerLanguages, so every tag a
    // CustomerStrings can carry needs an entry there.
    IconButton(
        onClick = { dialogOpen = true },
        modifier = Modifier.semantics { contentDescription = strings("Язык") + " · " + customerLanguages.getValue(strings.tag) },
    ) { AppIcon(Ic.Web) }
    if (dialogOpen) AlertDialog(
        onDismissRequest = { dialogOpen = false },
        title = { CustomerText("Язык", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Picking a row reports its tag and closes the dialog. The check mark and selected
                // semantics compare against the current tag, so they move only after the caller
                // provides new strings.
                customerLanguages.forEach { (tag, label) ->
                    DropdownMenuItem(
                        text = { Text(label) }, onClick = { onSelected(tag); dialogOpen = false },
                        modifier = Modifier.semantics { selected = strings.tag == tag },
                        trailingIcon = { if (strings.tag == tag) Text("✓") },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { dialogOpen = false }) {
                // Closes the dialog without selecting anything.
                CustomerText("Готово")
            }
        },
    )
}
