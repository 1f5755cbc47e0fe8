package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.GroupMapItem

data class MainUiState(
    val isRunning: Boolean = false,
    val selectedServerGuid: String? = null,
    val selectedGroupId: String = "",
    val subscriptions: List<GroupMapItem> = emptyList(),
    val testingGuids: Set<String> = emptySet(),
)
