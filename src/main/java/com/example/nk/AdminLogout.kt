/*
 * Immutable value pairing a message text with an ownerTransferred flag, compared field by field.
 */
package com.example.nk

data class AdminLogout(
    val message: String,
    val ownerTransferred: Boolean
)
