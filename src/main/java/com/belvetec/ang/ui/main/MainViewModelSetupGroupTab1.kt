package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import androidx.lifecycle.viewModelScope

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
