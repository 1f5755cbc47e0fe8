package com.belvetec.ang.handler

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.belvetec.ang.AngApplication
import com.belvetec.ang.enums.Language
import java.util.Locale

object AppLocaleManager {
    const val PREF_LANGUAGE = "pref_language"

    /** Stores the language and applies it to the app; AUTO follows the system. */
    fun setApplicationLanguage(code: String) {
        MmkvManager.encodeSettings(PREF_LANGUAGE, code)
        applyStoredLanguage(AngApplication.application)
    }

    fun applyStoredLanguage(context: Context) {
        val language = Language.fromCode(MmkvManager.decodeSettingsString(PREF_LANGUAGE) ?: Language.AUTO.code)
        val locale = if (language == Language.AUTO) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Locale.forLanguageTag(language.code)
        }
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration).apply { setLocale(locale) }
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
