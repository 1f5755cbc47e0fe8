/*
 * Tests the connect and disconnect path with the recording builder shadow. A server is stored and
 * selected, a network setting is changed, and VPN consent is granted by hand. The started service
 * intent is then run through a service built by Robolectric, and the test checks its builder calls
 * and the core's running config. The same service instance later receives the stop intent, because
 * Robolectric does not run started services by itself.
 */
package com.belvetec.ang

import android.app.Activity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.service.VpnGhostService
import com.belvetec.ang.ui.vpnghost.VpnGhostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import proxycore.ProxyCore

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnServiceTest {
    @get:Rule
    val compose = createAndroidComposeRule<VpnGhostActivity>()
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()

    private fun openNetworkScreen() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Core").performClick()
        compose.onNodeWithText("Сеть").performClick()
    }

    @Test
    fun connectWithNetworkSettingsRestartAndDisconnect() {
        // The recorded calls are shared across tests, so entries from earlier runs are cleared
        // first.
        ShadowVpnServiceBuilder.calls.clear()
        storeSubscription("s", "Sub", "Fast" to 443)
        compose.onNodeWithText("Сервер не выбран").performClick()
        compose.waitForText("Fast")
        compose.onNodeWithText("Fast").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        openNetworkScreen()
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.iconButtons()[0].performClick()
        // Saving while disconnected must not start the service.
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("Главная").performClick()

        compose.onNodeWithContentDescription("Подключить").performClick()
        // Connecting first asks for VPN consent, and returning RESULT_OK here acts as the user
        // approving it.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).nextStartedService
        // The start intent is only recorded, so the test builds the service with it and calls
        // startCommand with start id 1.
        val service = Robolectric.buildService(VpnGhostService::class.java, start).create().startCommand(0, 1)
        // The expected order is the session from the server's remarks, the MTU, an IPv4 /30
        // address and its default route, an IPv6 /126 address and its default route, then
        // establish.
        assertEquals(
            listOf("session=Fast", "mtu=1490", "address=10.10.14.1/30", "route=0.0.0.0/0", "address=fd00:10:10:14::1/126", "route=::/0", "establish"),
            ShadowVpnServiceBuilder.calls,
        )
        assertTrue(ProxyCore.runningConfig!!.contains("\"address\": \"127.0.0.1\""))
        compose.onNodeWithContentDescription("Отключить").assertExists()

        openNetworkScreen()
        // While connected, the second icon-only button on the network screen restarts the service:
        // it sends a stop intent, then a start intent with no action.
        compose.iconButtons()[1].performClick()
        assertEquals(VpnGhostService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedService.action)
        compose.onNodeWithText("Главная").performClick()

        compose.onNodeWithContentDescription("Отключить").performClick()
        // The stop intent goes to the same service instance, with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertNull(ProxyCore.runningConfig)
        compose.onNodeWithContentDescription("Подключить").assertExists()
    }

    @Test
    fun nothingStartsWithoutASelectedServer() {
        // A null prepare result means consent is already granted, so only the missing server keeps
        // the service from starting.
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithContentDescription("Подключить").performClick()
        assertNull(shadowOf(app).nextStartedService)
    }
}
