/*
 * Shared test helpers. One writes a subscription and its servers straight into storage. Another
 * runs a local HTTP server whose answer is recomputed on each request. The Compose helpers find
 * icon-only buttons by position and wait for text to appear.
 */
package com.belvetec.ang

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.belvetec.ang.dto.ConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Stores a subscription with the given servers; returns their guids. */
fun storeSubscription(subId: String, remarks: String, vararg servers: Pair<String, Int>, url: String = ""): List<String> {
    MmkvManager.encodeSubscription(subId, SubscriptionItem(remarks = remarks, url = url))
    // Each guid joins the subscription id and the server name with a dash, so "s" and "Fast" give
    // "s-Fast", and two servers with the same name share one config.
    val guids = servers.map { (name, port) ->
        "$subId-$name".also {
            MmkvManager.encodeServerConfig(
                it,
                ProfileItem(ConfigType.TROJAN, subId, name, "127.0.0.1", port, password = "secret"),
            )
        }
    }
    // The list of guids is written only after all of their configs.
    MmkvManager.encodeServerList(subId, guids)
    return guids
}

/** A local HTTP server that answers every request with what [respond] gives: body and headers. */
fun serve(respond: () -> Pair<String, Map<String, String>>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (body, headers) = respond()
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            // The length is sent up front from the byte count, not the character count; the two
            // differ for non-ASCII bodies.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            // Closing the body stream ends the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

/**
 * Built from the port the server actually bound.
 */
val HttpServer.url: String
    get() = "http://127.0.0.1:${address.port}/"

/** Clickable icons that have no text or description, in screen order (e.g. settings: refresh, add, delete…). */
fun SemanticsNodeInteractionsProvider.iconButtons(): SemanticsNodeInteractionCollection = onAllNodes(
    hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ToggleableState)
)

/**
 * Works only when the receiver is a ComposeTestRule, otherwise the cast throws. It polls for up to
 * 10,000 ms for an exact match, or a substring match when asked, and fails the test on timeout.
 */
fun SemanticsNodeInteractionsProvider.waitForText(text: String, substring: Boolean = false) {
    (this as ComposeTestRule).waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
