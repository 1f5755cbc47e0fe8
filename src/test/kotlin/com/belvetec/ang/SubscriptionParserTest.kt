/*
 * Calls SubscriptionUpdater's parsing functions directly, without any UI. parseLink turns one
 * share link into a profile, or null; parseBody splits a plain or base64 body into lines and keeps
 * only those parseLink accepts; applyUserInfo merges a userinfo header into a stored subscription.
 */
package com.belvetec.ang

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.dto.ConfigType
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.SubscriptionUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class SubscriptionParserTest {
    /**
     * Encodes with padding, using the UTF-8 bytes that toByteArray gives by default.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun eachSchemeKeepsItsCredentials() {
        val vmess = SubscriptionUpdater.parseLink(
            "vmess://" + b64("""{"ps":"V","add":"a.example","port":"443","id":"u-1","net":"ws","tls":"tls"}"""), "s"
        )!!
        // The JSON port string "443" becomes the Int 443, id becomes the password and ps becomes
        // the remarks.
        assertEquals(listOf(ConfigType.VMESS, "a.example", 443, "u-1", "V"), listOf(vmess.configType, vmess.server, vmess.serverPort, vmess.password, vmess.remarks))
        // net and tls are renamed to the type and security keys that the other schemes use.
        assertEquals(mapOf("type" to "ws", "security" to "tls"), vmess.params)

        val vless = SubscriptionUpdater.parseLink("vless://u-2@[2001:db8::1]:8443?security=reality&sni=x.example#My%20Server", "s")!!
        // The brackets around the IPv6 host are dropped, and the %20 in the fragment is decoded to
        // a space.
        assertEquals(listOf("2001:db8::1", 8443, "u-2", "My Server"), listOf(vless.server, vless.serverPort, vless.password, vless.remarks))
        assertEquals("x.example", vless.params["sni"])

        val trojan = SubscriptionUpdater.parseLink("trojan://p%40ss@t.example:443", "s")!!
        // The %40 in the user part is decoded to @, and description holds host:port.
        assertEquals(listOf("p@ss", "t.example:443"), listOf(trojan.password, trojan.description))

        // The ss user part is accepted both base64-encoded and as plain method:password.
        for (user in listOf(b64("aes-256-gcm:pw"), "aes-256-gcm:pw")) {
            val ss = SubscriptionUpdater.parseLink("ss://$user@s.example:8388#S", "s")!!
            assertEquals(listOf("aes-256-gcm", "pw"), listOf(ss.method, ss.password))
        }
    }

    @Test
    fun brokenAndUnknownLinesAreSkipped() {
        assertNull(SubscriptionUpdater.parseLink("vless://no-port.example", "s"))
        assertNull(SubscriptionUpdater.parseLink("vmess://%%%", "s"))
        val lines = "trojan://p@a.example:1#A\nhttp://x.example\nss://bad\n\nvless://u@b.example:2#B"
        // Of the five lines, the http link, the malformed ss line and the empty line are dropped,
        // which leaves A and B.
        assertEquals(listOf("A", "B"), SubscriptionUpdater.parseBody(lines, "s").map { it.remarks })
        assertEquals(listOf("A", "B"), SubscriptionUpdater.parseBody(b64(lines), "s").map { it.remarks })
    }

    @Test
    fun userInfoWithoutTrafficKeepsStoredValues() {
        val stored = SubscriptionItem(usedTrafficBytes = 5, totalTrafficBytes = 9)
        val updated = SubscriptionUpdater.applyUserInfo(stored, "expire=100; total=oops")
        // expire is taken; the unparseable total leaves 9 in place, and with no upload or download
        // the used 5 stays too.
        assertEquals(SubscriptionItem(usedTrafficBytes = 5, totalTrafficBytes = 9, expireAtEpochSeconds = 100), updated)
    }
}
