package com.syveza.app.ui.screens

/**
 * Public, so any screen in the module can use it.
 */
data class WhyOption(val label: String, val full: String)
