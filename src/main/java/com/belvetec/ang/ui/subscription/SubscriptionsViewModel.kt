/*
 * Exposes the stored subscription list to the UI as a StateFlow. It reloads the list from storage
 * after a removal, after a batch download and whenever SubscriptionUpdater.synced emits. Storage
 * stays the source of truth: each change is written there first and the flow is then read again
 * from it.
 */
package com.belvetec.ang.ui.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionsViewModel : ViewModel() {
    /**
     * Read at construction, so the first collector sees the stored list without waiting for a
     * reload.
     */
    private val _subsFlow = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subsFlow: StateFlow<List<SubscriptionCache>> = _subsFlow.asStateFlow()

    init {
        // A download that finishes in the background shows without a restart.
        viewModelScope.launch { SubscriptionUpdater.synced.collect { reload() } }
    }

    fun reload() {
        _subsFlow.value = MmkvManager.decodeSubscriptions()
    }

    fun remove(guid: String) {
        MmkvManager.removeSubscription(guid)
        reload()
    }

    /** Downloads every enabled subscription that has a URL, then calls [onDone] on the main thread. */
    fun updateSubscriptionsOnly(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            // Updates run one after another on the IO pool. The filter reads storage again rather
            // than the flow, so it also sees subscriptions added since the last reload.
            withContext(Dispatchers.IO) {
                MmkvManager.decodeSubscriptions()
                    .filter { it.subscription.enabled && it.subscription.url.isNotBlank() }
                    .forEach { SubscriptionUpdater.update(it.guid) }
            }
            // Back on the viewModelScope dispatcher here. If an update throws, the launch ends
            // before reload and onDone run.
            reload()
            onDone?.invoke()
        }
    }
}
