package com.example.nk

/** Запрашивает у сервера /admin/refresh. */
private suspend fun adminRefreshAction(): String =
    Api.adminAction("/admin/refresh")
