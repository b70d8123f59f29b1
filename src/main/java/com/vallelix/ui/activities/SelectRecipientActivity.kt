/*
 * Picker screens that load a list from the server and return the result intent of one row.
 * RecipientListActivity reads the network eid and title from its start intent, loads rows off the
 * main thread and shows them as plain text rows. A tap sets RESULT_OK with that row's intent and
 * finishes. Subclasses supply only loadRows, one for recipients filtered by type and one for
 * users, plus start-intent helpers that add the extras they read.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.recipient.RecipientViewHolder
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.inflate
import com.vallelix.module.data.api.VallelixApi
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject

/** A plain list from the server; picking a row returns its result to the caller and closes the screen. */
abstract class RecipientListActivity : AppCompatActivity() {
    @Inject
    lateinit var api: VallelixApi

    private var disposable: Disposable? = null

    /** Each row's label and the result it returns. */
    abstract fun loadRows(networkEid: String): Single<List<Pair<String, Intent>>>

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context) }
        setContentView(list)
        // The network eid extra is required; starting without it throws. Rows load on the io
        // scheduler and are shown on the main thread; a failure shows a snackbar and leaves the
        // list empty.
        disposable = loadRows(intent.getStringExtra(EXTRA_NETWORK_EID)!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rows -> list.adapter = RowsAdapter(rows) }, { ErrorHandler.handleError(this, it) })
    }

    override fun onDestroy() {
        // Cancels a load that is still running, so it cannot touch a destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    private inner class RowsAdapter(private val rows: List<Pair<String, Intent>>) : RecyclerView.Adapter<RecipientViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecipientViewHolder(parent.inflate(android.R.layout.simple_list_item_1))

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecipientViewHolder, position: Int) {
            val (label, result) = rows[position]
            holder.nameTextView.text = label
            // The row's intent is the whole result; the caller reads its extras.
            holder.itemView.setOnClickListener {
                setResult(RESULT_OK, result)
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_NETWORK_EID = "NETWORK_EID"
        const val EXTRA_TITLE = "TITLE"

        /**
         * Sets the two extras that onCreate reads; subclass helpers add their own on top.
         */
        fun intent(context: Context, activity: Class<out RecipientListActivity>, networkEid: String, title: String): Intent =
            Intent(context, activity).putExtra(EXTRA_NETWORK_EID, networkEid).putExtra(EXTRA_TITLE, title)
    }
}

/** Groups and the network, less the excluded recipient types; returns the one picked. */
class SelectRecipientActivity : RecipientListActivity() {
    override fun loadRows(networkEid: String): Single<List<Pair<String, Intent>>> {
        // A type is excluded when its lowercase enum name is listed: passing "group" removes GROUP
        // rows, while "Group" removes nothing.
        val excluded = intent.getStringArrayListExtra(EXTRA_EXCLUDED_TYPES).orEmpty()
        return api.getRecipients(networkEid).map { recipients ->
            recipients.filterNot { it.type.name.lowercase() in excluded }.map {
                // The icon extra is null when the recipient has no thumbnail.
                it.name to Intent()
                    .putExtra("RECIPIENT_EID", it.eid)
                    .putExtra("RECIPIENT_NAME", it.name)
                    .putExtra("RECIPIENT_ICON_URL", it.thumbnailUrl)
            }
        }
    }

    companion object {
        private const val EXTRA_LAUNCH_MODE = "LAUNCH_MODE"
        private const val EXTRA_EXCLUDED_TYPES = "EXCLUDED_RECIPIENT_TYPES"

        fun getStartIntent(
            context: Context,
            networkEid: String,
            launchMode: String,
            excludedRecipientTypes: List<String>,
            title: String,
        ): Intent = intent(context, SelectRecipientActivity::class.java, networkEid, title)
            .putExtra(EXTRA_LAUNCH_MODE, launchMode)
            .putStringArrayListExtra(EXTRA_EXCLUDED_TYPES, ArrayList(excludedRecipientTypes))
    }
}

/** The network's users; returns the one picked in SELECTED_USERS_EIDS. */
class SelectUsersActivity : RecipientListActivity() {
    override fun loadRows(networkEid: String): Single<List<Pair<String, Intent>>> =
        api.getUsers(networkEid).map { users ->
            val ordered = if (intent.getBooleanExtra(EXTRA_SORTED, false)) users.sortedBy { it.name.fullName } else users
            // The result is a one-element list, so callers read a list of user eids.
            ordered.map { it.name.fullName to Intent().putStringArrayListExtra("SELECTED_USERS_EIDS", arrayListOf(it.eid)) }
        }

    companion object {
        private const val EXTRA_SORTED = "SORTED"

        /**
         * sorted is stored in the intent for loadRows to read when the list loads.
         */
        fun newIntent(context: Context, networkEid: String, toolbarTitle: String, sorted: Boolean): Intent =
            intent(context, SelectUsersActivity::class.java, networkEid, toolbarTitle).putExtra(EXTRA_SORTED, sorted)
    }
}
