/*
 * Robolectric tests of VpnGhostActivity's home screen on empty storage and of its back-button
 * handling.
 */
package com.belvetec.ang

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.ui.vpnghost.VpnGhostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeAndNavigationTest {
    @get:Rule
    val compose = createAndroidComposeRule<VpnGhostActivity>()

    @Test
    fun emptyStorageShowsPlaceholdersAndAsksForNotifications() {
        // With nothing stored, home shows placeholder texts and a connect button found by its
        // content description.
        compose.onNodeWithText("Нет подписки").assertExists()
        compose.onNodeWithText("Сервер не выбран").assertExists()
        compose.onNodeWithContentDescription("Подключить").assertExists()
        // On start the activity must request POST_NOTIFICATIONS and no other permission.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun backOnHomeMovesTaskToBackAndElsewhereReturnsHome() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Все подписки").assertExists()
        // Back from the settings tab returns home instead of closing the activity.
        Espresso.pressBack()
        compose.onNodeWithText("Нет подписки").assertExists()
        assertFalse(compose.activity.isFinishing)

        // Unlike pressBack, pressBackUnconditionally does not fail when the press leaves the app.
        // On home, back must move the task to the background and leave the activity unfinished.
        Espresso.pressBackUnconditionally()
        compose.waitForIdle()
        assertTrue(shadowOf(compose.activity).isTaskMovedToBack)
        assertFalse(compose.activity.isFinishing)
    }
}
