package com.example.nk

/** Версия приложения на сервере. */
data class AppVersion(val version: String, val versionCode: Int, val url: String, val changed: String)
