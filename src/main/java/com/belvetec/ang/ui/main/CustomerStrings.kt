package com.belvetec.ang.ui.main

import android.content.Context
import android.content.res.Configuration
import com.belvetec.ang.handler.MmkvManager
import java.util.Locale

// The screen's texts in the chosen language: the Russian source text is the key of its string
// resource, and a text without one is shown as given.
class CustomerStrings(context: Context, val tag: String) {
    val locale: Locale = Locale.forLanguageTag(tag)
    private val localized = context.createConfigurationContext(
        Configuration(context.resources.configuration).also { it.setLocale(locale) },
    )

    operator fun invoke(text: String): String = customerStringIds[text]?.let { localized.getString(it) } ?: text

    fun format(pattern: String, vararg args: Any?): String =
        args.foldIndexed(invoke(pattern)) { index, text, arg -> text.replace("{$index}", arg.toString()) }

    companion object {
        // Kept with the settings, so the service's notification reads the same choice.
        fun savedTag(): String = MmkvManager.decodeSettingsString(languageSetting)?.takeIf { it in customerLanguages } ?: "ru"

        fun save(tag: String): Boolean = MmkvManager.encodeSettings(languageSetting, tag)

        // The update screen may open in a fresh process, before MainActivity has run.
        fun saved(context: Context): CustomerStrings {
            MmkvManager.init(context)
            return CustomerStrings(context, savedTag())
        }
    }
}
