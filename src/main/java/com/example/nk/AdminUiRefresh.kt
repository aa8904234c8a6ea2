package com.example.nk

/** Запрашивает у сервера /admin/refresh. */
suspend fun adminRefreshAction(): String =
    Api.adminAction("/admin/refresh")
