package com.belvetec.ang

import com.belvetec.ang.dto.ConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Stores a subscription with the given servers; returns their guids. */
fun storeSubscription(subId: String, remarks: String, vararg servers: Pair<String, Int>, url: String = ""): List<String> {
    MmkvManager.encodeSubscription(subId, SubscriptionItem(remarks = remarks, url = url))
    val guids = servers.map { (name, port) ->
        "$subId-$name".also {
            MmkvManager.encodeServerConfig(
                it,
                ProfileItem(ConfigType.TROJAN, subId, name, "127.0.0.1", port, password = "secret"),
            )
        }
    }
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
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

val HttpServer.url: String
    get() = "http://127.0.0.1:${address.port}/"
