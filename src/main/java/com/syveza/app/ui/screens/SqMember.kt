package com.syveza.app.ui.screens

/**
 * streak has no default, so callers always supply it.
 */
data class SqMember(val name: String, val status: String, val detail: String, val streak: Int)
