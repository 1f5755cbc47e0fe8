/*
 * Drives VpnGhostActivity under Robolectric through Compose semantics and finds rows by their
 * visible Russian labels, so each test starts by tapping the settings tab and breaks if a label's
 * text changes. The tests check three things: a chosen language is both stored in settings and
 * applied to the application's resources; network edits survive activity recreation; and three
 * settings rows each start a view intent for a fixed URL.
 */
package com.belvetec.ang

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.enums.Language
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.vpnghost.VpnGhostActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<VpnGhostActivity>()
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()

    @Test
    fun englishIsStoredAndApplied() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Выбор языка").performClick()
        compose.onNodeWithText("English").performClick()
        // The choice is read back from the stored settings under pref_language, not from the
        // screen.
        assertEquals("en", MmkvManager.decodeSettingsString("pref_language"))
        // The application context, not only the activity, must now report English as its first
        // locale.
        assertEquals("en", app.resources.configuration.locales[0].language)
        // An unknown code such as "xx" falls back to AUTO instead of throwing.
        assertEquals(Language.AUTO, Language.fromCode("xx"))
    }

    @Test
    fun networkSettingsOutliveRecreation() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Core").performClick()
        compose.onNodeWithText("Сеть").performClick()
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // The first icon-only button (see iconButtons, which skips switches) must persist the
        // edits, because the recreation below drops anything held only in screen state.
        compose.iconButtons()[0].performClick()
        compose.activityRule.scenario.recreate()
        // 1490 must still be shown once the activity has been rebuilt.
        compose.onNodeWithText("1490").assertExists()
        compose.onAllNodes(isToggleable()).onFirst().assertIsOn()
    }

    @Test
    fun supportPrivacyAndTermsOpenTheirUrls() {
        compose.onNodeWithText("Настройки").performClick()
        mapOf(
            "Написать в Telegram" to "https://t.me/ExampleSupportBot",
            "Политика конфиденциальности" to "https://app.example/privacy/",
            "Пользовательское соглашение" to "https://app.example/terms/",
        ).forEach { (row, url) ->
            compose.onNodeWithText(row).performClick()
            // nextStartedActivity returns started intents one at a time, in order, so each row
            // must start exactly one activity or later rows read the wrong intent.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}
