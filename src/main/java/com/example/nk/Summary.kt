/*
 * Immutable title and subtitle with a progress number and a flag for showing it.
 */
package com.example.nk

data class Summary(
    val title: String,
    val subtitle: String,
    val progress: Int,
    val showProgress: Boolean
)
