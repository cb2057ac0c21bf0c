/*
 * The star feed's rows, shared by CircleStarChatFragment and CircleStarBmfChatFragment: the loaded messages in
 * createdAt order (messageItems), then the files still being sent (tempMessages), then a typing row while isTyping.
 * currentList is the rows as shown, without the typing row. Every change is diffed against the shown rows and
 * dispatched at once, so an edit or a delete touches only its own row. A tap on a row opens its file (after the
 * fragment's download callback says the message still exists) or the first link of its text, or replies to it; a
 * long tap edits it.
 */
package com.elrivan.bstage.browser.ui.circle

import android.content.Context
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.ItemCircleStarChatBinding
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.EmoticonMessageData
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData
import com.google.gson.Gson

class CircleStarChatAdapter(
    val context: Context,
    val onEdit: (ChatMessageViewItem) -> Unit,
    val onReply: (ChatMessageViewItem) -> Unit,
    val onUrl: (String) -> Unit
) : RecyclerView.Adapter<CircleStarChatAdapter.ViewHolder>() {

    /** The loaded messages, oldest first. Changed directly, they show after the next submitMessages. */
    val messageItems = mutableListOf<ChatMessageViewItem>()

    /** Files still being sent, shown after the messages. */
    val tempMessages = mutableListOf<ChatData>()

    /** The rows shown, without the typing row. */
    var currentList: List<ChatData> = emptyList()
        private set

    /** Adds the typing row at the end; the caller refreshes the rows. */
    var isTyping = false

    /**
     * Given a message whose file is tapped, the fragment's callback for the file's URL: it tells whether the message
     * still exists (then the file opens through onUrl) and logs the download.
     */
    var downloadCallback: ((ChatMessageViewItem) -> (String, (Boolean) -> Unit) -> Unit)? = null

    /** Appends a new message (or replaces the one with its id). */
    fun addMessage(item: ChatMessageViewItem?) {
        if (item == null) return
        val at = messageItems.indexOfFirst { it.messageId == item.messageId }
        if (at < 0) messageItems.add(item) else messageItems[at] = item
        submitMessages()
    }

    /** Merges a page into the messages by id and keeps them in createdAt order. */
    fun addMessages(items: List<ChatMessageViewItem>) {
        val ids = items.map { it.messageId }.toSet()
        messageItems.removeAll { it.messageId in ids }
        messageItems.addAll(items)
        messageItems.sortBy { it.createdAt }
        submitMessages()
    }

    /** Replaces the shown messages that have these ids; the others are not added. */
    fun updateMessages(items: List<ChatMessageViewItem>) {
        for (item in items) {
            val at = messageItems.indexOfFirst { it.messageId == item.messageId }
            if (at >= 0) messageItems[at] = item
        }
        submitMessages()
    }

    fun updateMessage(item: ChatMessageViewItem?) {
        if (item != null) updateMessages(listOf(item))
    }

    /** Removes the message with this id. */
    fun deleteMessage(messageId: Long) {
        if (messageItems.removeAll { it.messageId == messageId }) submitMessages()
    }

    fun removeItem(item: ChatMessageViewItem?) {
        deleteMessage(item?.messageId ?: return)
    }

    fun findMessage(messageId: Long): ChatMessageViewItem? = messageItems.find { it.messageId == messageId }

    fun clearMessages() {
        messageItems.clear()
        tempMessages.clear()
        submitMessages()
    }

    /** Shows the lists as they are and binds every row again. */
    fun reloadMessages() {
        submitMessages()
        notifyItemRangeChanged(0, currentList.size)
    }

    /** The file at this local path has been sent: its row is dropped, the sent message comes with the messages. */
    fun updateFileMessage(path: String) {
        tempMessages.removeAll { it.file?.path == path }
        submitMessages()
    }

    /** Shows messageItems and tempMessages, notifying only the rows that changed. */
    fun submitMessages() {
        val old = currentList
        val rows = messageItems.map { ChatData(false, it, null, null, null) } + tempMessages
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = rows.size
            override fun areItemsTheSame(o: Int, n: Int) =
                if (old[o].item == null || rows[n].item == null) old[o] === rows[n]
                else old[o].item?.messageId == rows[n].item?.messageId

            override fun areContentsTheSame(o: Int, n: Int) =
                old[o].baseMessage?.message == rows[n].baseMessage?.message &&
                    old[o].baseMessage?.updatedAt == rows[n].baseMessage?.updatedAt && old[o].file == rows[n].file
        })
        currentList = rows
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = currentList.size + if (isTyping) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCircleStarChatBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        val item = currentList.getOrNull(position)?.item
        binding.root.setOnClickListener(null)
        binding.root.setOnLongClickListener(null)
        binding.name.visibility = if (item == null) View.GONE else View.VISIBLE
        if (item == null) {
            // the typing row, or a file still being sent
            binding.message.text = context.getString(
                if (position >= currentList.size) R.string.circle_star_typing else R.string.circle_star_sending)
            return
        }
        val message = item.baseMessage
        binding.name.text = message?.sender?.nickname
        val fileUrl = fileUrl(item)
        binding.message.text = when {
            fileUrl != null -> context.getString(R.string.circle_star_file)
            message?.customType.equals("EMOTICON", true) ->
                runCatching { Gson().fromJson(message?.message, EmoticonMessageData::class.java)?.message }.getOrNull()
            else -> message?.message
        }
        binding.root.setOnClickListener {
            val link = message?.message?.let { Patterns.WEB_URL.matcher(it) }?.takeIf { it.find() }?.group()
            when {
                fileUrl != null -> downloadCallback?.invoke(item)?.invoke(fileUrl) { exists -> if (exists) onUrl(fileUrl) }
                link != null -> onUrl(link)
                else -> onReply(item)
            }
        }
        binding.root.setOnLongClickListener {
            onEdit(item)
            true
        }
    }

    /** The URL of an IMAGE or VIDEO message's file; null for other messages. */
    private fun fileUrl(item: ChatMessageViewItem): String? {
        val message = item.baseMessage ?: return null
        if (!message.customType.equals("IMAGE", true) && !message.customType.equals("VIDEO", true)) return null
        return runCatching { Gson().fromJson(message.message, FileMessageData::class.java)?.item?.url }.getOrNull()
    }

    class ViewHolder(val binding: ItemCircleStarChatBinding) : RecyclerView.ViewHolder(binding.root)
}
