package com.example.nk

import org.json.JSONObject

/** Бан/разбан выделенного. */
suspend fun AdminUi.toggleBanAction(u: AdminUser) = Api.adminAction(
    if (u.banned) "/admin/unban" else "/admin/ban",
    JSONObject().put("target", targetOf(u)),
)
