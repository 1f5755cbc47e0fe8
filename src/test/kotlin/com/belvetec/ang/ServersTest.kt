/*
 * Robolectric tests of the server list. They cover latency tests against real local sockets,
 * sorting by those results, and picking a server that a new view model still reports. They also
 * check the failure toast on unreadable storage and the preload and group-choice helpers. A
 * RuleChain seeds two subscriptions before VpnGhostActivity launches, so the activity first loads
 * a known state.
 */
package com.belvetec.ang

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.main.sortByTestResultsBody
import com.belvetec.ang.ui.vpnghost.VpnGhostActivity
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class ServersTest {
    /**
     * Bound to a free port and left open for the test, so the "Open" server accepts connections.
     */
    private val listener = ServerSocket(0)
    private lateinit var guids: List<String>

    // Before the activity starts: a group without a URL, then one whose first server is a closed
    // port and whose second listens.
    private val seed = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                storeSubscription("g0", "Local")
                // Binding and then closing a socket yields a port that nothing listens on, so
                // "Closed" fails its test.
                val closedPort = ServerSocket(0).use { it.localPort }
                // guids come back in stored order: [Closed, Open].
                guids = storeSubscription("g1", "Main", "Closed" to closedPort, "Open" to listener.localPort, url = "https://sub.example/1")
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<VpnGhostActivity>()

    /**
     * seed is the outer rule, so storage is filled before the compose rule starts the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(compose)

    /**
     * A node's vertical position in the root, used to compare row order on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun pingSortAndPickAServer() {
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.onNodeWithText("Сервер не выбран").performClick()
        compose.waitForText("Open")
        // The view model lists both groups in stored order, including g0, which has no URL.
        assertEquals(listOf(GroupMapItem("g0", "Local"), GroupMapItem("g1", "Main")), vm.uiState.value.subscriptions)

        compose.onNodeWithContentDescription("Проверить пинг").performClick()
        // Waits until a result in ms is on screen.
        compose.waitForText(" ms", substring = true)
        compose.onNodeWithText("TROJAN").assertExists()
        // The server whose port refused is stored with -1; the listening one gets a positive time.
        assertEquals(-1L, MmkvManager.decodeServerTestDelayMillis(guids[0]))
        assertTrue(MmkvManager.decodeServerTestDelayMillis(guids[1]) > 0)

        // Sorting by delay moves the working server first, so the stored list becomes [Open,
        // Closed] and the rows swap on screen.
        runBlocking { vm.sortByTestResultsBody() }
        assertEquals(guids.reversed(), MmkvManager.decodeServerList("g1"))
        compose.waitUntil { top("Open") < top("Closed") }

        // The picked server stays shown on home after going back. A fresh MainViewModel
        // initialised from storage reports it as selected, so the choice is persisted.
        compose.onNodeWithText("Open").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Open").assertExists()
        val app = ApplicationProvider.getApplicationContext<AngApplication>()
        val restarted = MainViewModel(app, MainRepository(app)).apply { onAction(MainAction.Initialize) }
        assertEquals(guids[1], restarted.uiState.value.selectedServerGuid)
    }

    @Test
    fun pingThroughProxyTimesTheTestUrl() {
        // A local HTTP endpoint that answers with an empty body and no headers becomes the delay
        // test URL, and pinging through the proxy is switched on.
        val testUrl = serve { "" to emptyMap() }
        MmkvManager.encodeSettings("pref_ping_via_proxy", true)
        MmkvManager.encodeSettings("pref_delay_test_url", testUrl.url)
        compose.onNodeWithText("Сервер не выбран").performClick()
        compose.waitForText("Closed")
        compose.onNodeWithContentDescription("Проверить пинг").performClick()
        // Waits up to 10 seconds until two rows show a time.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(" ms", substring = true).fetchSemanticsNodes().size == 2 }
        testUrl.stop(0)
    }

    @Test
    fun sortOverUnreadableStorageShowsTheFailureToast() {
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Stores the unparsable value "{" under the key "broken" in the SERVER_CONFIG store and
        // makes it g1's only server. Sorting must then end with the failure toast.
        MMKV.mmkvWithID("SERVER_CONFIG").encode("broken", "{")
        MmkvManager.encodeServerList("g1", listOf("broken"))
        runBlocking { vm.sortByTestResultsBody() }
        compose.waitForIdle()
        assertEquals(compose.activity.getString(R.string.toast_failure), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun preloadOrderAndGroupChoice() {
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        val groups = (0..4).map { GroupMapItem("g$it", "") }
        // The preload order walks outward from the selected index, left neighbour before right.
        // From index 2 of five groups it is 1, 3, 0, 4; from index 4 there is no right side, so it
        // is 3, 2, 1, 0.
        assertEquals(listOf(1, 3, 0, 4), vm.radialPreloadOrder(groups, 2))
        assertEquals(listOf(3, 2, 1, 0), vm.radialPreloadOrder(groups, 4))
        assertEquals("g1", vm.uiState.value.selectedGroupId)
        // While g1, the current selection, is in the list, it is returned even with g3 in the set.
        // Once g1 is gone, g3 from the set is chosen. With an empty set the first remaining group,
        // g2, is chosen, and an empty list gives "".
        assertEquals("g1", vm.resolveSelectedGroup(groups, setOf("g3")))
        val others = groups.drop(2)
        assertEquals("g3", vm.resolveSelectedGroup(others, setOf("g3")))
        assertEquals("g2", vm.resolveSelectedGroup(others, emptySet()))
        assertEquals("", vm.resolveSelectedGroup(emptyList(), emptySet()))
    }
}
