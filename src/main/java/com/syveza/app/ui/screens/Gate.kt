package com.syveza.app.ui.screens

/**
 * Private to this file; critical has no default, so every Gate sets it.
 */
private data class Gate(val key: String, val title: String, val why: String, val critical: Boolean)
