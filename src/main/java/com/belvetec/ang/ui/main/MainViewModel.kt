package com.belvetec.ang.ui.main

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerCache
import com.belvetec.ang.handler.CoreConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.VpnGhostService
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import proxycore.ProxyCore
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class MainViewModel(application: Application, internal val dataSource: MainRepository) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    internal val mainStorage = MmkvManager
    internal val cacheMutex = Mutex()
    internal val groupDataCache = HashMap<String, List<ServerCache>>()
    /** Each group's servers as loaded; [groupUiFlows] holds the read-only views the screens collect. */
    internal val groupServerFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServerCache>>>()
    internal val groupUiFlows = ConcurrentHashMap<String, StateFlow<List<ServerCache>>>()
    internal val groupLoadMutexes = ConcurrentHashMap<String, Mutex>()
    internal val initialPageReady = CompletableDeferred<Unit>()
    internal var preloadJob: Job? = null
    internal var fastCacheJob: Job? = null
    internal val preloadDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val noServers = MutableStateFlow<List<ServerCache>>(emptyList()).asStateFlow()

    init {
        viewModelScope.launch {
            VpnGhostService.isRunning.collect { running -> _uiState.update { it.copy(isRunning = running) } }
        }
    }

    fun onAction(action: MainAction) {
        when (action) {
            MainAction.Initialize -> {
                _uiState.update { it.copy(selectedServerGuid = dataSource.getSelectServer()) }
                viewModelScope.launch { setupGroupTab(forceRefresh = false) }
            }
            MainAction.RefreshGroups -> viewModelScope.launch { setupGroupTab(forceRefresh = true) }
            MainAction.TestAllServers -> testAllServers(::tcpPing)
            MainAction.TestRealAllServers -> {
                val url = mainStorage.decodeSettingsString("pref_delay_test_url") ?: "https://www.gstatic.com/generate_204"
                testAllServers { ProxyCore.measureDelay(CoreConfigManager.build(it), url) }
            }
        }
    }

    /** Cancels the preload of an earlier setup, then sets up the groups again. */
    suspend fun setupGroupTab(forceRefresh: Boolean) {
        preloadJob?.cancel()
        setupGroupTabBody(forceRefresh)
    }

    fun serversForGroup(groupId: String): StateFlow<List<ServerCache>> {
        if (groupId.isEmpty()) return noServers
        mutableServerGroupState(groupId)
        return groupUiFlows.getValue(groupId)
    }

    fun updateSelectedGuid(guid: String) {
        mainStorage.setSelectServer(guid)
        _uiState.update { it.copy(selectedServerGuid = guid) }
    }

    internal fun mutableServerGroupState(groupId: String): MutableStateFlow<List<ServerCache>> {
        val flow = groupServerFlows.getOrPut(groupId) { MutableStateFlow(emptyList()) }
        groupUiFlows.getOrPut(groupId) { flow.asStateFlow() }
        return flow
    }

    /** The state's group while it still exists, else the first group with a URL, else the first. */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>, validGroupIds: Set<String>): String {
        val current = _uiState.value.selectedGroupId
        if (groups.any { it.id == current }) return current
        return (groups.firstOrNull { it.id in validGroupIds } ?: groups.firstOrNull())?.id.orEmpty()
    }

    /** The indices other than [centerIndex], nearest first: c-1, c+1, c-2, c+2, … */
    internal fun radialPreloadOrder(groups: List<GroupMapItem>, centerIndex: Int): List<Int> {
        val order = ArrayList<Int>(groups.size)
        for (distance in 1 until groups.size) {
            if (centerIndex - distance >= 0) order += centerIndex - distance
            if (centerIndex + distance < groups.size) order += centerIndex + distance
        }
        return order
    }

    /** A group's servers, from the cache unless forced; one load per group at a time. */
    internal suspend fun loadGroup(groupId: String, forceRefresh: Boolean): List<ServerCache> =
        groupLoadMutexes.getOrPut(groupId) { Mutex() }.withLock {
            if (!forceRefresh) cacheMutex.withLock { groupDataCache[groupId] }?.let { return@withLock it }
            val servers = withContext(Dispatchers.IO) { dataSource.getServers(groupId) }
            cacheMutex.withLock { groupDataCache[groupId] = servers }
            servers
        }

    internal fun updateGroupUi(groupId: String, servers: List<ServerCache>) {
        mutableServerGroupState(groupId).value = servers
    }

    internal suspend fun loadAllGroupsProgressive(otherIndices: List<Int>, isBackground: Boolean) {
        val groups = _uiState.value.subscriptions
        for (index in otherIndices) {
            val group = groups.getOrNull(index) ?: continue
            updateGroupUi(group.id, loadGroup(group.id, forceRefresh = false))
            // In the background each group gives way to other work before the next one loads.
            if (isBackground) yield()
        }
    }

    /** Stores the selected group's servers in delay order: fastest first, then failed, then untested. */
    internal fun sortByTestResultsInternal() {
        val groupId = _uiState.value.selectedGroupId
        val sorted = dataSource.getServers(groupId).sortedWith(
            compareBy({ if (it.testDelayMillis > 0) 0 else if (it.testDelayMillis < 0) 1 else 2 }, { it.testDelayMillis })
        )
        mainStorage.encodeServerList(groupId, sorted.map { it.guid })
    }

    internal fun toastError(resId: Int) {
        viewModelScope.launch { Toast.makeText(getApplication(), resId, Toast.LENGTH_SHORT).show() }
    }

    /** Measures each server of the selected group at once; each is in testingGuids until its result. */
    private fun testAllServers(measure: (ProfileItem) -> Long) {
        val groupId = _uiState.value.selectedGroupId
        val flow = groupServerFlows[groupId] ?: return
        val servers = flow.value
        flow.value = servers.map { it.copy(testDelayMillis = 0L) }
        _uiState.update { state -> state.copy(testingGuids = state.testingGuids + servers.map { it.guid }) }
        servers.forEach { server ->
            viewModelScope.launch {
                val delay = withContext(Dispatchers.IO) { measure(server.profile) }
                mainStorage.encodeServerTestDelayMillis(server.guid, delay)
                flow.update { list -> list.map { if (it.guid == server.guid) it.copy(testDelayMillis = delay) else it } }
                cacheMutex.withLock { groupDataCache[groupId] = flow.value }
                _uiState.update { it.copy(testingGuids = it.testingGuids - server.guid) }
            }
        }
    }

    private fun tcpPing(profile: ProfileItem): Long = try {
        Socket().use { socket ->
            val started = System.nanoTime()
            socket.connect(InetSocketAddress(profile.server, profile.serverPort), 3_000)
            ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
        }
    } catch (e: Exception) {
        -1L
    }

    class Factory(
        private val application: Application,
        private val repository: MainRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application, repository) as T
    }
}

/**
 * Shows the selected group first, then preloads the remaining groups in the background.
 */
suspend fun MainViewModel.setupGroupTabBody(forceRefresh: Boolean) {
    try {
        if (forceRefresh) {
            cacheMutex.withLock { groupDataCache.clear() }
        }

        val rawSubscriptions = dataSource.getSubscriptions()
        val groups = rawSubscriptions.map {
            GroupMapItem(
                id = it.guid,
                remarks = it.subscription.remarks
            )
        }
        val validGroupIds = rawSubscriptions
            .asSequence()
            .filter { it.subscription.url.isNotBlank() }
            .mapTo(HashSet()) { it.guid }
        val selectedGroup = resolveSelectedGroup(groups, validGroupIds)
        val validIds = groups.mapTo(HashSet()) { it.id }
        // Drops per-group state for removed subscriptions; groups without a URL keep theirs.
        groupUiFlows.keys.removeAll { it !in validIds }
        groupServerFlows.keys.removeAll { it !in validIds }
        groupLoadMutexes.keys.removeAll { it !in validIds }

        _uiState.update { state ->
            state.copy(
                subscriptions = groups,
                selectedGroupId = selectedGroup,
                selectedServerGuid = dataSource.getSelectServer()
            )
        }
        groups.forEach { group ->
            mutableServerGroupState(group.id)
        }

        if (groups.isEmpty()) {
            cacheMutex.withLock { groupDataCache.clear() }
        } else {
            val servers = loadGroup(selectedGroup, forceRefresh)
            updateGroupUi(selectedGroup, servers)
            // The page counts as ready once the selected group is shown, before preloading
            // starts.
            if (!initialPageReady.isCompleted) {
                initialPageReady.complete(Unit)
            }
            // If the selected id is missing, indexOfFirst gives -1, so the first tab becomes
            // the preload center.
            val centerIndex = groups.indexOfFirst { it.id == selectedGroup }.coerceAtLeast(0)
            val otherIndices = radialPreloadOrder(groups, centerIndex)
            preloadJob = viewModelScope.launch(preloadDispatcher) {
                cacheMutex.withLock { groupDataCache.clear() }
                fastCacheJob = null
                mainStorage.clearEncodeCache()
                loadAllGroupsProgressive(otherIndices = otherIndices, isBackground = true)
            }
        }

    } catch (e: CancellationException) {
        // Rethrown so cancellation is not logged as a setup failure.
        throw e
    } catch (e: Exception) {
        LogUtil.e("ru.vpnghost.app", "Failed to set up group tabs", e)
    } finally {
        // Completes even on failure or with no groups, so nothing awaiting the first page
        // stays suspended.
        if (!initialPageReady.isCompleted) {
            initialPageReady.complete(Unit)
        }
    }
}

suspend fun MainViewModel.sortByTestResultsBody() {
    try {
        sortByTestResultsInternal()
        // Clear the cache so the forced refresh re-fetches the groups.
        cacheMutex.withLock { groupDataCache.clear() }
        setupGroupTab(forceRefresh = true)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than being logged and shown as a failed sort.
        throw e
    } catch (e: Exception) {
        LogUtil.e("ru.vpnghost.app", "Sort by test results failed", e)
        toastError(R.string.toast_failure)
    }
}
