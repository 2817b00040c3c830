/*
 * Holds nine read-only fields, and equality compares tasks element by element too.
 */
package com.syveza.app.ui.screens

data class SqFeed(
    val id: Int,
    val authorId: Int,
    val user: String,
    val type: String,
    val text: String,
    val at: String,
    val fire: Int,
    val clap: Int,
    val tasks: List<String>,
)
