/*
 * Builds the admin panel on views that already sit in the activity layout: the field initializers
 * and init bind the stats grid, user list, search box, filter group and buttons, and wire each
 * click to a coroutine in host.scope. Every button action goes through run, which pairs a
 * suspending block with a success title and hands both to runActionBody. Users shown by
 * UsersAdapter open a card dialog, and each card button closes the card before it starts its
 * action. filter and ownerExists are kept between calls, and open must be called to show the panel
 * and fetch its stats and owner state.
 */
package com.example.nk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Показывает диалог, стилизованный под стекло. */
fun AlertDialog.Builder.showStyled(): AlertDialog = create().also {
    // create() comes first so GlassStyle can style this dialog instance before it is displayed.
    GlassStyle.autoStyleDialog(it)
    it.show()
}

/**
 * Админ-панель: статистика и действия (screen_admin), пользователи
 * (screen_admin_users) и карточка пользователя. Действия — в файлах AdminUi*.
 */
class AdminUi(val activity: AppCompatActivity, val host: Host) {
    /** То, что панель берёт у приложения. */
    interface Host {
        /**
         * All panel coroutines run here, so cancelling this scope stops loads, searches and
         * actions started by the panel.
         */
        val scope: CoroutineScope
        fun toast(text: String)
        fun show(screen: Screen)
        /**
         * Receives the fresh profile fetched by refreshMe.
         */
        fun onProfile(profile: Profile)
    }

    /** Секция списка: all, admins или banned. */
    var filter = "all"
    /**
     * True once the full user list held an owner; set only by refreshOwnerExists and left at its
     * last value when that request fails, so before the first load a non-owner sees the claim
     * hint.
     */
    var ownerExists = false
    val usersInfo: TextView = activity.findViewById(R.id.adminUsersInfo)
    val usersAdapter = UsersAdapter()
    private val search: TextInputEditText = activity.findViewById(R.id.adminSearchInput)
    private val statsGrid: GridLayout = activity.findViewById(R.id.adminStatsGrid)
    private val statsError: TextView = activity.findViewById(R.id.adminStatsError)
    private val ownerNote: TextView = activity.findViewById(R.id.adminOwnerNote)
    /**
     * The pending search load; each text change cancels it and starts a new one, so only the
     * latest text leads to a load.
     */
    private var searchJob: Job? = null

    /**
     * Runs once at construction, so the activity's content view must already be set, or these
     * lookups and the field lookups above fail.
     */
    init {
        activity.findViewById<RecyclerView>(R.id.adminUsersList).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = usersAdapter
        }
        // Refresh sends the server request and shows admin_refreshed as the success title.
        click(R.id.adminRefreshBtn) { run(R.string.admin_refreshed) { adminRefreshAction() } }
        click(R.id.adminBroadcastBtn) { openBroadcast() }
        click(R.id.adminUsersBtn) {
            host.show(Screen.ADMIN_USERS)
            host.scope.launch { loadUsers() }
        }
        click(R.id.adminLogoutBtn) { logout() }
        // Every keystroke cancels the previous job before launching a new one, so any waiting in
        // debouncedLoadUsers is cut short for all but the last text.
        search.doAfterTextChanged {
            searchJob?.cancel()
            searchJob = host.scope.launch { debouncedLoadUsers() }
        }
        // The group reports the button losing its check as well as the one gaining it; only the
        // checked event maps the button to a section and reloads, so one switch means one load,
        // and any other id falls back to all.
        activity.findViewById<MaterialButtonToggleGroup>(R.id.adminFilterGroup).addOnButtonCheckedListener { _, id, checked ->
            if (checked) {
                filter = when (id) {
                    R.id.adminFilterAdmins -> "admins"
                    R.id.adminFilterBanned -> "banned"
                    else -> "all"
                }
                host.scope.launch { loadUsers() }
            }
        }
    }

    /** Открыть панель: статистика и состояние владельца. */
    fun open() {
        host.show(Screen.ADMIN)
        // Stats and the owner check share one coroutine, so the owner note updates only after
        // stats have loaded or failed.
        host.scope.launch {
            loadStats()
            refreshOwnerExists()
        }
    }

    /**
     * A plain dialog with a title, a message and an OK button that only closes it.
     */
    fun showMessage(title: String, message: String) {
        MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.ok, null).showStyled()
    }

    /**
     * Pushes the current user from the server to the host; when the request fails the host keeps
     * the profile it already shows.
     */
    suspend fun refreshMe() {
        try {
            host.onProfile(Api.me().toProfile())
        } catch (e: IOException) {
            // the panel keeps the profile it has
        }
    }

    /**
     * Rebuilds the grid on each call: on success old cells go and one inflated cell per label and
     * value pair is added, and on IOException the grid is emptied and the error line shown.
     */
    suspend fun loadStats() {
        try {
            val items = Api.adminStats()
            statsGrid.removeAllViews()
            items.forEach { (label, value) ->
                val cell = LayoutInflater.from(activity).inflate(R.layout.item_admin_stat, statsGrid, false)
                cell.findViewById<TextView>(R.id.statLabel).text = label
                cell.findViewById<TextView>(R.id.statValue).text = value
                GlassStyle.applyRow(cell)
                statsGrid.addView(cell)
            }
            statsError.visibility = View.GONE
        } catch (e: IOException) {
            statsGrid.removeAllViews()
            statsError.visibility = View.VISIBLE
        }
    }

    /**
     * The query is the trimmed search text; a null text becomes an empty query.
     */
    suspend fun loadUsers() = loadUsersAction(search.text?.toString().orEmpty().trim())

    suspend fun refreshOwnerExists() {
        try {
            // The owner is found by loading the unfiltered list (empty query, section all) and
            // looking for any owner flag.
            ownerExists = Api.adminUsersJson("", "all").any { it.isOwner }
        } catch (e: IOException) {
            // the last known state stays
        }
        // Runs even when the request failed, so the note still follows the local owner flag.
        renderOwnerState()
    }

    fun renderOwnerState() {
        // The local owner flag wins, then a known owner: a non-owner with ownerExists true sees
        // admin_only_owner, and with false sees the claim hint.
        ownerNote.setText(when {
            isOwner() -> R.string.admin_owner_notice
            ownerExists -> R.string.admin_only_owner
            else -> R.string.admin_claim_hint
        })
    }

    /** Кому адресовано действие: id устройства или числовой id. */
    fun targetOf(u: AdminUser): String = u.deviceId.ifEmpty { u.id.toString() }

    /**
     * Read from preferences each time, defaulting to false when the key is absent.
     */
    private fun isOwner() = Api.prefs.getBoolean("profile_owner", false)

    private fun click(id: Int, action: () -> Unit) = activity.findViewById<View>(id).setOnClickListener { action() }

    /**
     * The success title is resolved before launching; runActionBody decides how the returned text
     * or an error is shown.
     */
    private fun run(okTitle: Int, block: suspend () -> String) {
        host.scope.launch { runActionBody(block, activity.getString(okTitle)) }
    }

    private fun openBroadcast() {
        // Inflated without a parent because the dialog supplies the container.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_broadcast, null)
        val title = view.findViewById<TextInputEditText>(R.id.broadcastTitle)
        val text = view.findViewById<TextInputEditText>(R.id.broadcastText)
        // Only the message text is trimmed here; the title field itself is passed to
        // broadcastAction.
        MaterialAlertDialogBuilder(activity).setTitle(R.string.admin_broadcast).setView(view)
            .setPositiveButton(R.string.admin_send) { _, _ ->
                run(R.string.admin_broadcast_sent) { broadcastAction(title, text.text?.toString().orEmpty().trim()) }
            }
            .setNegativeButton(R.string.cancel, null).showStyled()
    }

    private fun logout() {
        host.scope.launch {
            try {
                val result = Api.adminLogout()
                // An extra line is appended when the server reports the owner role passed on;
                // otherwise the message stands alone.
                val transferred = if (result.ownerTransferred) "\n" + activity.getString(R.string.admin_transfer) else ""
                showMessage(activity.getString(R.string.admin_logout_done), result.message + transferred)
                // the profile screen asks for the profile, and the bar loses the admin item
                host.show(Screen.PROFILE)
            } catch (e: IOException) {
                // Falls back to the generic error when the exception has no message.
                host.toast(e.message ?: activity.getString(R.string.error_generic))
            }
        }
    }

    private fun openUser(u: AdminUser) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_admin_user, null)
        view.findViewById<TextView>(R.id.adminCardNick).text = u.displayNick
        val details = view.findViewById<LinearLayout>(R.id.adminDetailsContainer)
        // Each row reads label: value; an empty device name falls back to the device id, a null
        // group to the none string, and timestamps go through date, so 0 shows a dash.
        listOf(
            R.string.admin_device_label to u.deviceName.ifEmpty { u.deviceId },
            R.string.admin_group_label to (u.group ?: activity.getString(R.string.admin_group_none)),
            R.string.admin_platform_label to u.platform,
            R.string.admin_last_seen_label to date(u.lastSeen),
            R.string.admin_registered_label to date(u.createdAt),
        ).forEach { (label, value) ->
            details.addView(TextView(activity).apply { text = activity.getString(label) + ": " + value })
        }
        // Created before the buttons are wired because every button handler dismisses this dialog.
        val dialog = MaterialAlertDialogBuilder(activity).setView(view).create()
        // Dismisses the card before running the action, so dialogs opened by the action do not
        // stack on top of it; returns the button for further setup.
        fun button(id: Int, action: () -> Unit) = view.findViewById<TextView>(id).apply {
            setOnClickListener {
                dialog.dismiss()
                action()
            }
        }
        // The label follows u.banned, and toggleBanAction picks ban or unban from the same flag,
        // so label and request always match.
        button(R.id.adminBanBtn) { run(R.string.admin_action_done) { toggleBanAction(u) } }
            .setText(if (u.banned) R.string.admin_unban else R.string.admin_ban)
        button(R.id.adminGrantBtn) { run(R.string.admin_action_done) { toggleAdminAction(u) } }
            .setText(if (u.isAdmin) R.string.admin_revoke else R.string.admin_grant)
        // Transfer asks for confirmation in a second dialog; the button is shown only when the
        // current user is owner and the target is not.
        button(R.id.adminTransferBtn) {
            MaterialAlertDialogBuilder(activity).setTitle(R.string.admin_transfer_confirm_title)
                .setMessage(activity.getString(R.string.admin_transfer_confirm, u.displayNick))
                .setPositiveButton(R.string.ok) { _, _ -> run(R.string.admin_transfer) { confirmTransferAction(u) } }
                .setNegativeButton(R.string.cancel, null).showStyled()
        }.isVisible = isOwner() && !u.isOwner
        button(R.id.adminMessageBtn) { openMessage(u) }
        button(R.id.adminShowIdBtn) {
            showMessage(activity.getString(R.string.admin_id_dialog_title),
                activity.getString(R.string.admin_id_dialog_text, u.id, u.deviceId))
        }
        // Close has an empty action, so tapping it only dismisses the card.
        button(R.id.adminCloseBtn) {}
        // Styled and shown by hand because the dialog had to exist before its buttons were wired.
        GlassStyle.autoStyleDialog(dialog)
        dialog.show()
    }

    private fun openMessage(u: AdminUser) {
        // The message text is trimmed when Send is pressed, not when the dialog opens.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_admin_message, null)
        val input = view.findViewById<TextInputEditText>(R.id.adminMessageInput)
        MaterialAlertDialogBuilder(activity).setTitle(R.string.admin_msg_title).setView(view)
            .setPositiveButton(R.string.admin_send) { _, _ ->
                run(R.string.admin_action_done) { messageAction(u, input.text?.toString().orEmpty().trim()) }
            }
            .setNegativeButton(R.string.cancel, null).showStyled()
    }

    /** Время сервера в секундах; 0 — неизвестно. */
    private fun date(seconds: Long): String =
        if (seconds <= 0) "—" else SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(seconds * 1000))

    /** Строки пользователей: ник, группа и платформа, значки ролей и бана. */
    inner class UsersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Replaced whole on each submit; rows read it by position.
        private var users: List<AdminUser> = emptyList()

        // Swaps the list and redraws every row, with no diffing.
        fun submit(list: List<AdminUser>) {
            users = list
            notifyDataSetChanged()
        }

        fun clear() = submit(emptyList())

        override fun getItemCount() = users.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Styled once at creation, so recycled rows keep the glass style.
            val row = LayoutInflater.from(parent.context).inflate(R.layout.item_admin_user, parent, false)
            GlassStyle.applyRow(row)
            return object : RecyclerView.ViewHolder(row) {}
        }

        // The meta line reads group • platform, with the none string for a missing group; the
        // click listener is set on every bind so a recycled row opens the user it now shows.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val u = users[position]
            val row = holder.itemView
            row.findViewById<TextView>(R.id.adminUserNick).text = u.displayNick
            row.findViewById<TextView>(R.id.adminUserMeta).text =
                (u.group ?: activity.getString(R.string.admin_group_none)) + " • " + u.platform
            row.findViewById<View>(R.id.adminUserBadgeOwner).isVisible = u.isOwner
            row.findViewById<View>(R.id.adminUserBadgeAdmin).isVisible = u.isAdmin
            row.findViewById<View>(R.id.adminUserBadgeBanned).isVisible = u.banned
            row.setOnClickListener { openUser(u) }
        }
    }
}
