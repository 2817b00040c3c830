package com.syveza.app.ui.screens

/**
 * Private to this file; chain equality compares its elements in order.
 */
private data class DepthOption(val id: String, val title: String, val subtitle: String, val weight: Int, val chain: List<String>)
