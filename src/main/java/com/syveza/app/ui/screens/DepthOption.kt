package com.syveza.app.ui.screens

/**
 * chain equality compares its elements in order.
 */
data class DepthOption(val id: String, val title: String, val subtitle: String, val weight: Int, val chain: List<String>)
