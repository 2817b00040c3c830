package com.syveza.app.ui.screens

/**
 * Private to this file; streak has no default, so callers always supply it.
 */
private data class SqMember(val name: String, val status: String, val detail: String, val streak: Int)
