package com.example.nk

import java.util.concurrent.CancellationException

/** Выполняет действие: при успехе показывает ответ сервера и обновляет
 *  всё (себя, статистику, список, владельца), при ошибке — тост. */
suspend fun AdminUi.runActionBody(
    block: suspend () -> String, okTitle: String
) {
    try {
        val msg = block()
        // A blank server reply falls back to the generic done text.
        showMessage(okTitle, msg.ifBlank {
            activity.getString(R.string.admin_action_done)
        })
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        host.toast(e.message ?: activity.getString(R.string.error_generic))
        // A failure skips the refreshes below, so nothing is reloaded.
        return
    }
    refreshMe(); loadStats(); loadUsers(); refreshOwnerExists()
}
