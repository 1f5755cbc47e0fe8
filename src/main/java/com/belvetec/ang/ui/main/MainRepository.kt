package com.belvetec.ang.ui.main

import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.ServerCache
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.handler.MmkvManager

/** MainViewModel's data source, over the app's storage. */
class MainRepository(val application: AngApplication) {
    fun getSubscriptions(): List<SubscriptionCache> = MmkvManager.decodeSubscriptions()

    fun getSelectServer(): String? = MmkvManager.getSelectServer()

    /** A group's servers in their stored order, with their last test results. */
    fun getServers(groupId: String): List<ServerCache> =
        MmkvManager.decodeServerList(groupId).mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { ServerCache(guid, it, MmkvManager.decodeServerTestDelayMillis(guid)) }
        }
}
