/*
 * Immutable admin-panel user record plus a derived display name.
 */
package com.example.nk

/** Пользователь в админ-панели. */
data class AdminUser(
    val id: Long, val deviceId: String, val nick: String, val group: String?,
    val platform: String, val isAdmin: Boolean, val isOwner: Boolean,
    val banned: Boolean, val lastSeen: Long, val createdAt: Long, val deviceName: String,
) {
    /**
     * Strips one leading "#": "##a" shows "#a", and "#" alone shows the placeholder.
     */
    val displayNick: String get() = nick.removePrefix("#").ifEmpty { "без ника" }
}
