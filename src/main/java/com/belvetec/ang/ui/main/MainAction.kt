package com.belvetec.ang.ui.main

sealed interface MainAction {
    /** Reads the selection and the service state, then sets up the groups. */
    data object Initialize : MainAction
    data object RefreshGroups : MainAction
    /** TCP connect time to each server of the selected group. */
    data object TestAllServers : MainAction
    /** Delay through the proxy core to the test URL for each server of the selected group. */
    data object TestRealAllServers : MainAction
}
