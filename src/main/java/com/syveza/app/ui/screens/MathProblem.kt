package com.syveza.app.ui.screens

/**
 * Private to this file; equality compares both the text and the answer.
 */
private data class MathProblem(val text: String, val answer: Int)
