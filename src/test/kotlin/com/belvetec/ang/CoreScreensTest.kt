/*
 * Robolectric UI tests for the rows under Settings then Core. Each test taps its way to a row and
 * runs the activity that row starts. It then checks what the setting does outside its screen: the
 * started intent, the built core config, or the VPN builder calls. ShadowVpnServiceBuilder stands
 * in for the VpnService builder, and the last test reads its calls list.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.CoreConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.VpnGhostService
import com.belvetec.ang.ui.vpnghost.VpnGhostActivity
import com.belvetec.ang.util.LogUtil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class CoreScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<VpnGhostActivity>()
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()

    /** Taps a row of the core screen and runs the activity it starts, as the host would. */
    private fun openFromCore(row: String): Intent {
        // Opens the Settings tab, then the Core screen, then the row; the labels must match the UI
        // text exactly.
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Core").performClick()
        compose.onNodeWithText(row).performClick()
        // Robolectric only records started activities. This takes the recorded intent and builds
        // its activity with setup(), which runs it through create, start and resume.
        val intent = shadowOf(app).nextStartedActivity
        // An intent without a component, such as an implicit action, builds nothing here and is
        // only returned.
        intent.component?.let {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(it.className) as Class<Activity>, intent).setup()
        }
        return intent
    }

    @Test
    fun autoconnectOpensTheSystemVpnSettings() {
        openFromCore("Автоподключение")
        compose.onNodeWithText("Системные настройки VPN").performClick()
        // The row must fire an implicit intent carrying the system VPN settings action.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun logsShowTheAppsLines() {
        LogUtil.i("CoreScreensTest", "a line for the logs screen")
        openFromCore("Логи")
        // The line logged before opening the screen must appear on it, so the screen shows
        // LogUtil's kept lines.
        compose.waitForText("a line for the logs screen", substring = true)
    }

    @Test
    fun routingEntriesGoDirect() {
        openFromCore("Правила маршрутизации")
        // Types two lines into the only editable field: a domain and a CIDR range.
        compose.onNode(hasSetTextAction()).performTextInput("example.com\n203.0.113.0/24")
        compose.onNodeWithText("Сохранить").performClick()
        // The saved text must become exactly two direct rules in this order: a domain rule for the
        // first line and an ip rule for the second.
        val rules = JsonParser.parseString(CoreConfigManager.build(ProfileItem(server = "vpn.example")))
            .asJsonObject.getAsJsonObject("routing").getAsJsonArray("rules").map { it.toString() }
        assertEquals(
            listOf("""{"type":"field","domain":["example.com"],"outboundTag":"direct"}""", """{"type":"field","ip":["203.0.113.0/24"],"outboundTag":"direct"}"""),
            rules,
        )
    }

    @Test
    fun checkedAppIsAllowedThroughTheTunnel() {
        // Registers a fake installed app whose label "Browser" is the text the per-app list shows.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.example.browser"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.browser"; nonLocalizedLabel = "Browser" }
            }
        )
        openFromCore("Приложения через VPN")
        compose.onNodeWithText("Browser").performClick()
        // Selects the one server of a freshly stored subscription so that the service has
        // something to connect to.
        MmkvManager.setSelectServer(storeSubscription("s", "Sub", "Fast" to 443)[0])
        // Runs the service through create, one start command and destroy. The ticked app must then
        // appear among the builder calls.
        Robolectric.buildService(VpnGhostService::class.java).create().startCommand(0, 1).destroy()
        assertTrue(ShadowVpnServiceBuilder.calls.contains("app=com.example.browser"))
    }
}
