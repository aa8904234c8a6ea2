package com.example.nk

import org.json.JSONObject

/** Подтвердить передачу владения. */
suspend fun AdminUi.confirmTransferAction(user: AdminUser): String =
    Api.adminAction("/admin/transfer", JSONObject().put("target", targetOf(user)))
