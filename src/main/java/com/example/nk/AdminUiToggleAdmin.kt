package com.example.nk

import org.json.JSONObject

/** Назначить или снять администратора в зависимости от текущей роли. */
suspend fun AdminUi.toggleAdminAction(user: AdminUser): String {
    // The role as loaded decides the call: admins get revoked, everyone else granted.
    val path = if (user.isAdmin) "/admin/revoke" else "/admin/grant"
    return Api.adminAction(path, JSONObject().put("target", targetOf(user)))
}
