package com.syveza.app.ui.screens

/**
 * Equality compares both the text and the answer.
 */
data class MathProblem(val text: String, val answer: Int)
