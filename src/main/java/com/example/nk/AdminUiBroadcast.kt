package com.example.nk

import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/** Рассылка: заголовок и текст уходят на /admin/broadcast. */
suspend fun broadcastAction(title: TextInputEditText, body: String): String =
    Api.adminAction("/admin/broadcast",
        JSONObject().put("title", title.text?.toString().orEmpty().trim()).put("text", body))
