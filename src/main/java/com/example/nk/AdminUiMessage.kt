package com.example.nk

import org.json.JSONObject

/** Точечное сообщение одному пользователю (target). */
suspend fun AdminUi.messageAction(user: AdminUser, text: String): String =
    Api.adminAction("/admin/message",
        JSONObject().put("target", targetOf(user)).put("text", text))
