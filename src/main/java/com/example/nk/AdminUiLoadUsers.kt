package com.example.nk

import android.view.View
import java.util.concurrent.CancellationException

/** Загружает список пользователей согласно запросу и секции, обновляет
 *  адаптер, владельца и состояние списка. Ошибки показываются в самом
 *  списке, CancellationException пробрасывается. */
suspend fun AdminUi.loadUsersAction(query: String) {
    try {
        val list = Api.adminUsersJson(query, filter)
        usersAdapter.submit(list)
        // наличие владельца обновляем только по полному списку
        // без запроса (секция «Все»)
        if (query.isEmpty() && filter == "all") {
            ownerExists = list.any { it.isOwner }
        }
        usersInfo.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        if (list.isEmpty()) {
            // A search query takes priority over the section when choosing the empty-list text.
            usersInfo.text = activity.getString(when {
                query.isNotEmpty() -> R.string.admin_nothing_found
                filter == "all" -> R.string.admin_no_users
                else -> R.string.admin_empty_filter
            })
        }
        // This runs on every successful load, even when ownerExists keeps its value from an
        // earlier full list.
        renderOwnerState()
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        // Clear the rows on failure so stale users never show beside the error text.
        usersAdapter.clear()
        usersInfo.visibility = View.VISIBLE
        usersInfo.text = e.message ?: activity.getString(R.string.error_generic)
    }
}
