/*
 * Holds six read-only String fields, and copy() replaces any of them.
 */
package com.syveza.app.ui.screens

data class Slide(
    val eyebrow: String,
    val stat: String,
    val statUnit: String,
    val head: String,
    val body: String,
    val cta: String,
)
