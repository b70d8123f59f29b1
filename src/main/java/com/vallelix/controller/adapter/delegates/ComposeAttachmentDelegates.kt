/*
 * Lists upload rows in two RecyclerViews split by mime type. Each row shows the file name and a
 * delete button that passes the row's model back to the caller. The two concrete delegates share
 * the layout and binding and differ only in which half of the split they claim.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.inflate
import com.vallelix.module.data.other.isImageMimeType
import com.vallelix.ui.models.ComposeAttachmentUiModel
import nl.vallelix.flexjet.R

/** A row of an upload with a button that deletes it; images and videos go to one list, other files to another. */
abstract class ComposeAttachmentDelegate(
    private val forImagesAndVideos: Boolean,
    private val onDelete: (ComposeAttachmentUiModel) -> Unit,
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> {

    /**
     * The class hash differs between the two subclasses, so each gets its own view type.
     */
    override fun getViewType() = javaClass.hashCode()

    /**
     * For example "video/mp4" makes isImageOrVideo true, so the horizontal delegate claims it;
     * "application/pdf" goes to the vertical one.
     */
    override fun isForViewType(item: Any, position: Int) =
        item is ComposeAttachmentUiModel && isImageOrVideo(item.mimeType) == forImagesAndVideos

    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(parent.inflate(R.layout.item_compose_attachment))

    override fun onBindViewHolder(item: ComposeAttachmentUiModel, holder: ViewHolder) {
        holder.nameTextView.text = item.name
        // The listener is set again on every bind, so a recycled row deletes the item it currently
        // shows.
        holder.deleteButton.setOnClickListener { onDelete(item) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.attachmentNameTextView)
        val deleteButton: View = itemView.findViewById(R.id.deleteAttachmentButton)
    }

    companion object {
        fun isImageOrVideo(mimeType: String) = isImageMimeType(mimeType) || mimeType.startsWith("video/")
    }
}

class HorizontalComposeAttachmentDelegate(onDelete: (ComposeAttachmentUiModel) -> Unit) : ComposeAttachmentDelegate(true, onDelete)

class VerticalComposeAttachmentDelegate(onDelete: (ComposeAttachmentUiModel) -> Unit) : ComposeAttachmentDelegate(false, onDelete)
