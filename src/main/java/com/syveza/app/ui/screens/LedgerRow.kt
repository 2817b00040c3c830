/*
 * Holds six read-only fields, and rows with identical fields compare equal.
 */
package com.syveza.app.ui.screens

data class LedgerRow(
    val id: Int,
    val kind: String,
    val cents: Int,
    val note: String,
    val status: String,
    val at: String,
)
