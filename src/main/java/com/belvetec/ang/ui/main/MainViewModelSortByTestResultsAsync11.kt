package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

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
