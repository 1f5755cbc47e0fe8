/*
 * Replaces VpnService.Builder in tests that list it in @Config(shadows). Each configured call
 * becomes a text entry in one shared list, so a test can compare the whole tunnel setup, in call
 * order, against an expected list.
 */
package com.belvetec.ang

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * Test-only shadow: the real VpnService.Builder calls libcore-only InetAddress members that the
 * JVM lacks, and establish() returns null under Robolectric. This one records the calls.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    /**
     * Robolectric injects the builder being shadowed, and returning it keeps chained builder calls
     * working.
     */
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun setSession(session: String): VpnService.Builder = record("session=$session")

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = record("mtu=$mtu")

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address=$address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route=$address/$prefixLength")

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = record("app=$packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        record("establish")
        // A temp file opened read-write gives callers a real, non-null descriptor, and
        // deleteOnExit removes the file when the JVM ends.
        val file = File.createTempFile("tun", ".fd").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun record(call: String): VpnService.Builder {
        calls += call
        return real
    }

    companion object {
        /**
         * Shared by every builder and every test in the JVM and never cleared here, so a test must
         * clear it before connecting.
         */
        val calls = mutableListOf<String>()
    }
}
