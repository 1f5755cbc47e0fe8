/*
 * Hosts the app's Compose screens in one navigation graph and connects their callbacks to the
 * service controls. The home, servers and settings destinations share the same MainViewModel and
 * SubscriptionsViewModel instances, and the network destination also reads MainViewModel state.
 * Starting the service goes through handleToggleService, then requestServiceStart, which asks for
 * VPN consent only in VPN mode, and then startV2Ray. startV2Ray calls LauncherManager only when a
 * server GUID is selected. Choosing a different server stores its GUID and restarts the service
 * through LauncherManager.
 */
package com.belvetec.ang.ui.vpnghost

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.logcat.LogcatActivity
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.perappproxy.PerAppProxyActivity
import com.belvetec.ang.ui.routing.RoutingSettingActivity
import com.belvetec.ang.ui.subscription.SubscriptionsViewModel
import com.belvetec.ang.util.Utils

class VpnGhostActivity : HelperBaseComponentActivity() {
    /**
     * Built lazily by a custom factory, so the application object must be an AngApplication for
     * the MainRepository cast to succeed.
     */
    private val mainViewModel: MainViewModel by viewModels {
        MainViewModel.Factory(
            application,
            MainRepository(application as AngApplication)
        )
    }
    private val subscriptionsViewModel: SubscriptionsViewModel by viewModels()
    /**
     * Registered as a property so the launcher exists before the activity starts. Only RESULT_OK
     * continues to startV2Ray, so a denied consent dialog leaves the service stopped without any
     * message.
     */
    private val requestVpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                startV2Ray()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation, while the view model itself survives
        // configuration changes.
        mainViewModel.onAction(MainAction.Initialize)
        // The empty callback means the result of the notification request has no effect here.
        checkAndRequestPermission(PermissionType.POST_NOTIFICATIONS) {}
    }

    @Composable
    override fun ScreenContent() {
        BackHandler {
            // Sends the task to the background instead of finishing the activity, so the activity
            // and its view models stay alive.
            moveTaskToBack(false)
        }
        val navController = rememberNavController()
        NavHost(
            navController = navController,
            startDestination = "home",
        ) {
            composable("home") {
                HomeScreen(
                    mainViewModel = mainViewModel,
                    subscriptionsViewModel = subscriptionsViewModel,
                    onToggleService = { handleToggleService() },
                    onOpenServers = { navController.navigate("servers") },
                    onOpenSettings = { navController.navigate("settings") },
                )
            }

            composable("servers") {
                ServersScreen(
                    mainViewModel = mainViewModel,
                    subscriptionsViewModel = subscriptionsViewModel,
                    onSelectServer = ::selectServer,
                    onBack = { navController.popBackStack() },
                )
            }

            composable("settings") {
                SettingsScreen(
                    subscriptionsViewModel = subscriptionsViewModel,
                    onOpenHome = { navController.popBackStack("home", inclusive = false) },
                    onOpenLanguage = { navController.navigate("language") },
                    onOpenCore = { navController.navigate("core") },
                    onOpenSupport = { Utils.openUri(this@VpnGhostActivity, "https://t.me/ExampleSupportBot") },
                    onOpenPrivacy = { Utils.openUri(this@VpnGhostActivity, "https://app.example/privacy/") },
                    onOpenTerms = { Utils.openUri(this@VpnGhostActivity, "https://app.example/terms/") },
                )
            }

            composable("language") {
                LanguageScreen(
                    onBack = { navController.popBackStack() },
                    onOpenHome = { navController.popBackStack("home", inclusive = false) },
                )
            }

            composable("core") {
                CoreScreen(
                    onBack = { navController.popBackStack() },
                    onOpenHome = { navController.popBackStack("home", inclusive = false) },
                    onOpenLogs = { startActivity(Intent(this@VpnGhostActivity, LogcatActivity::class.java)) },
                    onOpenRouting = { startActivity(Intent(this@VpnGhostActivity, RoutingSettingActivity::class.java)) },
                    onOpenPerAppProxy = { startActivity(Intent(this@VpnGhostActivity, PerAppProxyActivity::class.java)) },
                    onOpenNetwork = { navController.navigate("network") },
                    onOpenAutoconnect = { navController.navigate("autoconnect") },
                )
            }

            composable("network") {
                // Reads the state value during composition, so the running flag passed below
                // reflects the last state this destination recomposed with.
                val uiState = mainViewModel.uiState.value
                NetworkScreen(
                    onBack = { navController.popBackStack() },
                    onOpenHome = { navController.popBackStack("home", inclusive = false) },
                    isVpnRunning = uiState.isRunning,
                    onRestartIfRunning = { LauncherManager.restartService(this@VpnGhostActivity) },
                )
            }

            composable("autoconnect") {
                AutoconnectScreen(
                    onBack = { navController.popBackStack() },
                    onHome = { navController.popBackStack("home", inclusive = false) },
                    onOpenSystemVpnSettings = {
                        startActivity(Intent("android.settings.VPN_SETTINGS"))
                    },
                )
            }
        }
    }

    /**
     * Chooses the direction from the view model's last reported running state, not from a direct
     * query of the service.
     */
    fun handleToggleService() {
        if (mainViewModel.uiState.value.isRunning) {
            LauncherManager.stopService(this)
        } else {
            requestServiceStart()
        }
    }

    private fun requestServiceStart() {
        // Outside VPN mode, no VpnService consent is needed, so the service starts directly.
        if (!SettingsManager.isVpnMode) {
            startV2Ray()
            return
        }

        // VpnService.prepare returns null when consent is already granted. Otherwise it returns
        // the system consent intent, whose result comes back through requestVpnPermission.
        val prepare = VpnService.prepare(this)
        if (prepare == null) {
            startV2Ray()
        } else {
            requestVpnPermission.launch(prepare)
        }
    }

    private fun startV2Ray() {
        val selectedGuid = mainViewModel.uiState.value.selectedServerGuid
        // With no server selected, the request is dropped silently. This applies to the toggle
        // path and to the consent callback alike.
        if (selectedGuid.isNullOrEmpty()) {
            return
        }
        LauncherManager.startService(this)
    }

    fun selectServer(guid: String) {
        // Selecting the server that is already selected does nothing, which avoids a needless
        // restart. A new GUID is saved first, so the restarted service uses it.
        if (guid != mainViewModel.uiState.value.selectedServerGuid) {
            mainViewModel.updateSelectedGuid(guid)
            LauncherManager.restartService(this)
        }
    }
}
