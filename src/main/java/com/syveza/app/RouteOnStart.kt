package com.syveza.app

// Opens the ring screen when launched for a ring, otherwise skips the splash if a token is stored.
internal fun MainActivity.routeOnStart(vm: AppVm) {
    if (intent?.getBooleanExtra("syveza_ring", false) == true) {
        vm.resetTo(Screen.Ring)
    } else if (vm.store.token != null && vm.screen == Screen.Splash) {
        // Only from Splash; any screen already shown is kept.
        vm.resetTo(Screen.Home)
    }
}
