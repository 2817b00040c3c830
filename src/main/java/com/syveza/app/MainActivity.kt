package com.syveza.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.ViewModelProvider
import com.syveza.app.ui.screens.AlarmScreen
import com.syveza.app.ui.screens.ChainScreen
import com.syveza.app.ui.screens.ClearedScreen
import com.syveza.app.ui.screens.HomeScreen
import com.syveza.app.ui.screens.PenaltyScreen
import com.syveza.app.ui.screens.PermissionsScreen
import com.syveza.app.ui.screens.PreflightScreen
import com.syveza.app.ui.screens.ReviveScreen
import com.syveza.app.ui.screens.RingScreen
import com.syveza.app.ui.screens.RunnerScreen
import com.syveza.app.ui.screens.SettingsScreen
import com.syveza.app.ui.screens.SplashScreen
import com.syveza.app.ui.screens.SquadScreen
import com.syveza.app.ui.screens.StatsScreen
import com.syveza.app.ui.screens.WalletScreen
import com.syveza.app.ui.theme.AllAccents
import com.syveza.app.ui.theme.Aurora
import com.syveza.app.ui.theme.SyveZaTheme

class MainActivity : ComponentActivity() {
    // A factory of its own: the shared default one keeps the first Application it was given.
    private val vm: AppVm by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeOnStart(vm)
        setContent {
            SyveZaTheme(AllAccents[vm.themeIndex]) {
                Aurora {
                    BackHandler { vm.back() }
                    when (vm.screen) {
                        Screen.Splash -> SplashScreen(vm)
                        Screen.Home -> HomeScreen(vm)
                        Screen.Settings -> SettingsScreen(vm)
                        Screen.Stats -> StatsScreen(vm)
                        Screen.Ring -> RingScreen(vm)
                        Screen.Runner -> RunnerScreen(vm)
                        Screen.Cleared -> ClearedScreen(vm)
                        Screen.Revive -> ReviveScreen(vm)
                        Screen.Squad -> SquadScreen(vm)
                        Screen.Wallet -> WalletScreen(vm)
                        Screen.AlarmCfg -> AlarmScreen(vm)
                        Screen.Chain -> ChainScreen(vm)
                        Screen.Penalty -> PenaltyScreen(vm)
                        Screen.Preflight -> PreflightScreen(vm)
                        Screen.Permissions -> PermissionsScreen(vm)
                    }
                }
            }
            vm.toast?.let { msg ->
                LaunchedEffect(msg) {
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                    vm.clearToast()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        routeOnStart(vm)
    }
}
