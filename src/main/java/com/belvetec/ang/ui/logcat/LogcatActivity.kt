package com.belvetec.ang.ui.logcat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.vpnghost.VpnGhostBackground
import com.belvetec.ang.ui.vpnghost.VpnGhostColors
import com.belvetec.ang.ui.vpnghost.VpnGhostHeader
import com.belvetec.ang.util.LogUtil

/** The app's recent log lines, newest last. */
class LogcatActivity : HelperBaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        val lines = remember { LogUtil.lines }
        val listState = rememberLazyListState()
        LaunchedEffect(lines) { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
        VpnGhostBackground {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                VpnGhostHeader("Логи", onBack = ::finish)
                LazyColumn(state = listState) {
                    items(lines) { line ->
                        Text(line, color = VpnGhostColors.text, fontSize = 11.sp, modifier = Modifier.padding(vertical = 2.dp))
                    }
                }
            }
        }
    }
}
