/*
 * Device and account record; toProfile keeps group, nick, the admin and owner flags, and drops the
 * rest.
 */
package com.example.nk

data class Me(val deviceId: String, val deviceName: String, val nick: String?, val group: String?, val isAdmin: Boolean, val banned: Boolean, val isOwner: Boolean = false) { fun toProfile() = Profile(group, nick, isAdmin, isOwner) }
