/*
 * Runs the whole subscription flow against a local HTTP server. Adding a URL fetches and stores
 * the subscription, the home screen shows its expiry and traffic, and the server list shows its
 * links. A refresh then replaces those links, and deleting removes everything stored. Labels are
 * matched by Russian text and icon-only buttons by position, so the order of steps matters.
 */
package com.belvetec.ang

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.vpnghost.VpnGhostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class SubscriptionTest {
    @get:Rule
    val compose = createAndroidComposeRule<VpnGhostActivity>()

    @Test
    fun addShowRefreshAndDeleteASubscription() {
        // A var read inside the server's lambda on every request, so reassigning it below changes
        // what the next fetch returns.
        var links = "trojan://pw@127.0.0.1:443#Alpha\nvless://uuid@vpn.example.org:8443?security=tls#Beta"
        // 1 GiB up, 2 GiB down, 10 GiB in all; expiry at noon UTC on 1 Jan 2030.
        val userInfo = "upload=1073741824; download=2147483648; total=10737418240; expire=1893499200"
        val server = serve { Base64.getEncoder().encodeToString(links.toByteArray()) to mapOf("subscription-userinfo" to userInfo) }
        // The finally block stops the server and frees its port even when an assertion fails.
        try {
            compose.onNodeWithText("Настройки").performClick()
            // Icon-only buttons on the settings screen are counted in screen order: index 1 opens
            // the add dialog, and index 2 below deletes.
            compose.iconButtons()[1].performClick()
            compose.onNodeWithText("Добавить").performClick()
            compose.onNodeWithText("Добавить подписку").assertExists()
            // Opening the dialog stores nothing yet.
            assertTrue(MmkvManager.decodeSubscriptions().isEmpty())

            compose.onNode(hasSetTextAction()).performTextInput(server.url)
            compose.onNodeWithText("Добавить").performClick()
            // The fetch is asynchronous, so the test waits until the expiry line appears.
            compose.waitForText("До 01.01.2030")
            val subId = MmkvManager.decodeSubscriptions().single().guid

            compose.onNodeWithText("Главная").performClick()
            compose.onNodeWithText("VPN Ghost").assertExists()
            compose.onNodeWithText("Истекает: 01.01.2030").assertExists()
            // Used traffic is upload plus download: 1 GiB + 2 GiB = 3 GiB, shown as 3.0. The total
            // of 10737418240 bytes is 10 GiB.
            compose.onNodeWithText("3.0 ГБ").assertExists()
            compose.onNodeWithText("10.0 ГБ").assertExists()

            // Tapping the placeholder opens the server list built from the fetched links.
            compose.onNodeWithText("Сервер не выбран").performClick()
            compose.waitForText("Alpha")
            compose.onNodeWithText("Beta").assertExists()

            links = "ss://YWVzLTEyOC1nY206c2VjcmV0@127.0.0.1:8388#Gamma"
            compose.onNodeWithContentDescription("Обновить список").performClick()
            compose.waitForText("Gamma")
            // A refresh replaces the server list instead of appending to it.
            compose.onNodeWithText("Alpha").assertDoesNotExist()

            // single() fails unless the refresh left exactly one server guid.
            val gamma = MmkvManager.decodeServerList(subId).single()
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.onNodeWithText("Настройки").performClick()
            compose.iconButtons()[2].performClick()
            compose.onNodeWithText("До 01.01.2030").assertDoesNotExist()
            // Deleting removes the subscription, its server list and the stored config of its
            // server.
            assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
            assertEquals(emptyList<String>(), MmkvManager.decodeServerList(subId))
            assertNull(MmkvManager.decodeServerConfig(gamma))
        } finally {
            server.stop(0)
        }
    }
}
