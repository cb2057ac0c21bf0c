/*
 * The room chat's list (CircleChatFragment, CircleBmfChatFragment): one row per message, oldest first. messages is the
 * adapter's copy of the rows: a screen adds rows to it (toChatData) or clears it, then commits it with mergeMessages,
 * which keeps one row per message id (the last one added), orders the rows by creation time and shows them;
 * removeMessages and updateMessages change rows and commit. Each commit ends with the caller's callback.
 * A row shows the message it replies to (when that one is in the list), the sender and the text, an emoticon or an
 * image, and the time (formatTime). The creator's (starUserId) name takes the highlight colour, links are clickable
 * (onTextLinkClick), and a long press opens the row's menu (onMenuItemSelected gets the item's id). Built texts stay
 * in messageCache, by message id, until the message or the colours change.
 */
package com.elrivan.bstage.browser.ui.circle

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.ItemCircleChatBinding
import com.elrivan.bstage.browser.ui.circle.CircleChatFragment.CircleChatType
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.EmoticonMessageData
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData
import com.google.gson.Gson
import com.sendbird.android.message.BaseMessage

class CircleChatAdapter(
    private val activity: FragmentActivity,
    private val starUserId: String,
    private val onMenuItemSelected: (Int, ChatData) -> Unit,
    private val onTextLinkClick: (String) -> Unit,
    private val formatTime: (Long) -> String
) : ListAdapter<ChatData, CircleChatAdapter.ViewHolder>(DIFF) {

    class ViewHolder(val binding: ItemCircleChatBinding) : RecyclerView.ViewHolder(binding.root)

    /** TypeNormal puts the text under the sender's name, TypeLive after it on the same line. */
    var chatType = CircleChatType.TypeNormal
        set(value) {
            field = value
            messageCache.clear()
            notifyDataSetChanged()
        }

    val messages = ArrayList<ChatData>()
    val messageCache = HashMap<Long, SpannableStringBuilder>()

    private val gson = Gson()
    private var nameText = R.color.c_BD88FF
    private var timeText = R.color.c_BD88FF
    private var messageText = R.color.c_6A3BC1
    private var highlightText = R.color.c_BD88FF
    private var linkText = R.color.c_6A3BC1
    private var menuShadowStart = R.color.c_0d6a3bc1
    private var menuShadowEnd = R.color.c_856A3BC1
    private var rootBackground = R.color.circle_chat_background

    /** Colour resources of the rows; the menu's shadow runs from menuShadowStart to menuShadowEnd behind a pressed row. */
    fun setColors(
        nameText: Int, timeText: Int, messageText: Int, highlightText: Int, linkText: Int,
        menuShadowStart: Int, menuShadowEnd: Int, rootBackground: Int
    ) {
        this.nameText = nameText
        this.timeText = timeText
        this.messageText = messageText
        this.highlightText = highlightText
        this.linkText = linkText
        this.menuShadowStart = menuShadowStart
        this.menuShadowEnd = menuShadowEnd
        this.rootBackground = rootBackground
        messageCache.clear()
        notifyDataSetChanged()
    }

    /**
     * The sender's name in bold, in [colorRes] when [isHighlight] (else the name colour), with [keyword] in [colorRes];
     * unless [isMultipleLine], followed by ": " for text on the same line. Null for a message without sender.
     */
    fun buildSenderText(
        msg: BaseMessage, keyword: String, isHighlight: Boolean, colorRes: Int, isMultipleLine: Boolean
    ): SpannableStringBuilder? {
        val sender = msg.sender ?: return null
        val text = SpannableStringBuilder(sender.nickname.ifEmpty { sender.userId })
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(color(if (isHighlight) colorRes else nameText)), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        highlight(text, 0, keyword, colorRes)
        if (!isMultipleLine) text.append(": ")
        return text
    }

    /** [buildSenderText], then the message's text (on a new line when [isMultipleLine]) with its links clickable. */
    fun buildMessageText(
        message: ChatMessageViewItem, keyword: String, isHighlight: Boolean, highlightColor: Int, isMultipleLine: Boolean
    ): SpannableStringBuilder {
        val base = message.baseMessage ?: return SpannableStringBuilder("")
        val text = buildSenderText(base, keyword, isHighlight, highlightColor, isMultipleLine) ?: SpannableStringBuilder()
        val body = bodyText(base)
        if (body.isEmpty()) return text
        if (isMultipleLine && text.isNotEmpty()) text.append("\n")
        val start = text.length
        text.append(body)
        text.setSpan(ForegroundColorSpan(color(messageText)), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val links = Patterns.WEB_URL.matcher(body)
        while (links.find()) {
            val url = links.group()
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onTextLinkClick(url)

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color(linkText)
                    ds.isUnderlineText = true
                }
            }, start + links.start(), start + links.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        highlight(text, start, keyword, highlightColor)
        return text
    }

    /** Shows [messages]: one row per message id, by creation time (rows without a message last). */
    fun mergeMessages(onCommitted: () -> Unit) {
        val byId = LinkedHashMap<Long, ChatData>()
        val others = ArrayList<ChatData>()
        messages.forEach { row ->
            val id = row.baseMessage?.messageId
            if (id == null) others += row else byId[id] = row
        }
        messages.clear()
        messages += byId.values.sortedWith(compareBy(ChatMessageCreatedAtComparator<ChatMessageViewItem>()) { it.item!! })
        messages += others
        commit(onCommitted)
    }

    fun removeMessages(ids: List<Long>, onCommitted: () -> Unit) {
        messages.removeAll { it.baseMessage?.messageId in ids }
        ids.forEach { messageCache.remove(it) }
        commit(onCommitted)
    }

    /** Replaces the rows of [items]' messages (messages not in the list are left out). */
    fun updateMessages(items: List<ChatMessageViewItem>, onCommitted: () -> Unit) {
        items.forEach { item ->
            val at = messages.indexOfFirst { it.baseMessage?.messageId == item.messageId }
            if (at >= 0) {
                messages[at] = toChatData(item)
                messageCache.remove(item.messageId)
            }
        }
        commit(onCommitted)
    }

    /** Drops the TRIM_COUNT oldest rows and their texts, so a long chat keeps a bounded list; the next commit shows it. */
    fun trimCache() {
        val oldest = messages.take(TRIM_COUNT)
        messages.subList(0, oldest.size).clear()
        oldest.forEach { row -> row.baseMessage?.let { messageCache.remove(it.messageId) } }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemCircleChatBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = getItem(position)
        val binding = holder.binding
        val base = data.baseMessage
        binding.root.setBackgroundColor(color(rootBackground))
        binding.messageText.movementMethod = LinkMovementMethod.getInstance()
        binding.messageText.text = if (base == null) data.senderText.orEmpty() else messageCache.getOrPut(base.messageId) {
            buildMessageText(data.item!!, "", base.sender?.userId == starUserId, highlightText, chatType == CircleChatType.TypeNormal)
        }
        binding.timeText.text = base?.let { formatTime(it.createdAt) } ?: data.dateText
        binding.timeText.setTextColor(color(timeText))

        val parentId = base?.parentMessageId ?: 0L
        val parent = if (parentId == 0L) null else messages.firstOrNull { it.baseMessage?.messageId == parentId }?.baseMessage
        binding.replyText.visibility = if (parent == null) View.GONE else View.VISIBLE
        if (parent != null) {
            binding.replyText.text = (buildSenderText(parent, "", false, nameText, false) ?: SpannableStringBuilder()).append(bodyText(parent))
            binding.replyText.setTextColor(color(timeText))
        }

        val image = imageUrl(data)
        binding.messageImage.visibility = if (image == null) View.GONE else View.VISIBLE
        if (image == null) Glide.with(activity).clear(binding.messageImage) else Glide.with(activity).load(image).into(binding.messageImage)

        val showMenu = View.OnLongClickListener {
            val row = binding.root
            row.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(color(menuShadowStart), color(menuShadowEnd)))
            PopupMenu(activity, row).apply {
                inflate(R.menu.circle_chat_message)
                setOnMenuItemClickListener { item ->
                    onMenuItemSelected(item.itemId, data)
                    true
                }
                setOnDismissListener { row.setBackgroundColor(color(rootBackground)) }
            }.show()
            true
        }
        binding.root.setOnLongClickListener(showMenu)
        binding.messageText.setOnLongClickListener(showMenu)
    }

    /** The text a message shows: an emoticon's text, none for a file, else the message. */
    private fun bodyText(message: BaseMessage): String = when (message.customType.uppercase()) {
        "EMOTICON" -> parse(message.message, EmoticonMessageData::class.java)?.text.orEmpty()
        "IMAGE", "VIDEO" -> ""
        else -> message.message
    }

    /** The picture a row shows: a file still being sent, an emoticon, or an image message's file. */
    private fun imageUrl(data: ChatData): String? {
        data.file?.path?.let { return it }
        val base = data.baseMessage ?: return null
        return when (base.customType.uppercase()) {
            "EMOTICON" -> parse(base.message, EmoticonMessageData::class.java)?.item?.let { it.webp ?: it.img }
            "IMAGE", "VIDEO" -> parse(base.message, FileMessageData::class.java)?.item?.url
            else -> null
        }
    }

    private fun <T> parse(json: String, type: Class<T>): T? = try {
        gson.fromJson(json, type)
    } catch (e: Exception) {
        null
    }

    private fun highlight(text: SpannableStringBuilder, from: Int, keyword: String, colorRes: Int) {
        if (keyword.isEmpty()) return
        var at = text.indexOf(keyword, from, ignoreCase = true)
        while (at >= 0) {
            text.setSpan(ForegroundColorSpan(color(colorRes)), at, at + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            at = text.indexOf(keyword, at + keyword.length, ignoreCase = true)
        }
    }

    private fun color(res: Int): Int = ContextCompat.getColor(activity, res)

    private fun commit(onCommitted: () -> Unit) = submitList(ArrayList(messages)) { onCommitted() }

    companion object {
        /** How many of the oldest rows trimCache drops. */
        const val TRIM_COUNT = 200

        /** A message's row: its sender's name as the row's sender text. */
        fun toChatData(item: ChatMessageViewItem): ChatData =
            ChatData(false, item, null, item.baseMessage?.sender?.nickname, null)

        private val DIFF = object : DiffUtil.ItemCallback<ChatData>() {
            override fun areItemsTheSame(oldItem: ChatData, newItem: ChatData): Boolean =
                oldItem.isPending == newItem.isPending && oldItem.baseMessage?.messageId == newItem.baseMessage?.messageId

            override fun areContentsTheSame(oldItem: ChatData, newItem: ChatData): Boolean =
                oldItem.file == newItem.file && oldItem.baseMessage?.updatedAt == newItem.baseMessage?.updatedAt &&
                    oldItem.baseMessage?.message == newItem.baseMessage?.message
        }
    }
}
