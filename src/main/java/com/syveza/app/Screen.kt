package com.syveza.app

/** Every screen the app can show; AppVm keeps the back stack of these. */
enum class Screen {
    Splash, Home, Ring, Runner, Cleared, Revive, AlarmCfg, Chain, Penalty, Preflight, Permissions,
    Squad, Wallet, Stats, Settings
}
