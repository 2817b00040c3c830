package com.syveza.app.ui.screens

/**
 * Private at top level, so only code in this file can use it.
 */
private data class WhyOption(val label: String, val full: String)
