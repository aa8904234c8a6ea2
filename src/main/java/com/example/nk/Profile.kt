package com.example.nk

/** Профиль устройства: группа, ник и роли в админ-панели. */
data class Profile(val group: String?, val nick: String?, val isAdmin: Boolean, val isOwner: Boolean)
