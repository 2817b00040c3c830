package com.syveza.app.ui.screens

/**
 * critical has no default, so every Gate sets it.
 */
data class Gate(val key: String, val title: String, val why: String, val critical: Boolean)
