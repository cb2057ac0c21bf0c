/*
 * The room's chat over a Sendbird open channel (channelUrl, the join info's chat channel). The view connects the user
 * of the join info (CircleChatSBChatViewModel: init, then connect with the chat user id and token) unless that user
 * is connected already, gets the channel and enters it, reads the user's mute state and loads the newest page. Older
 * pages load at the top of the list (CircleChatScrollListener). The channel's events reach the list through
 * CircleChatOpenChannelHandler and reconnects through CircleChatConnectionHandler, both registered while the view
 * exists; a reconnect asks for the change logs since the oldest row (onMessageChangeLogs) and reloads the newest page,
 * or enters the channel again (refresh) when entering had failed (pendingRefresh). Messages are sent through the
 * channel, an emoticon once the service allows it; while muted nothing is sent. The channel is left with the screen.
 */
package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.databinding.FragmentCircleChatBinding
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.EmoticonMessageData
import com.elrivan.bstage.browser.ui.circle.dialog.CircleDialog
import com.google.gson.Gson
import com.sendbird.android.SendbirdChat
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReplyType
import com.sendbird.android.params.MessageChangeLogsParams
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.params.UserMessageCreateParams
import java.text.DateFormat

class CircleChatFragment : CircleBaseChatFragment() {

    enum class CircleChatType { TypeNormal, TypeLive }

    private val circleViewModel by viewModels<CircleViewModel>()
    private val sbChatViewModel by viewModels<CircleChatSBChatViewModel>()

    /** The room's creator, whose name the list highlights. */
    var starUserId = ""
    var channelUrl = ""

    lateinit var binding: FragmentCircleChatBinding
    override lateinit var circleChatAdapter: CircleChatAdapter

    /** The channel, once entered. */
    var currentOpenChannel: OpenChannel? = null

    /** Why entering the channel failed; while set, a reconnect enters it again (refresh). */
    var pendingRefresh: SendbirdException? = null

    var hasMore = true
    var loadingMore = false
    var isAtBottom = true
    var isUserMuted = false
    private var chatType = CircleChatType.TypeNormal

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            binding = FragmentCircleChatBinding.inflate(inflater, container, false)
            binding.scrollToBottomButton.setOnClickListener(this)
            rootView = binding.root
            circleChatAdapter = CircleChatAdapter(
                requireActivity(), starUserId,
                onMenuItemSelected = { itemId, data -> if (itemId == R.id.menu_chat_delete) confirmDelete(data) else replyMessage(data) },
                onTextLinkClick = { openLink(it) },
                { DateFormat.getTimeInstance(DateFormat.SHORT).format(it) }
            )
            binding.chatRecyclerView.adapter = circleChatAdapter
            binding.chatRecyclerView.itemAnimator = null
            val layoutManager = LinearLayoutManager(requireContext())
            layoutManager.stackFromEnd = true
            binding.chatRecyclerView.layoutManager = layoutManager
            binding.chatRecyclerView.addOnScrollListener(CircleChatScrollListener(layoutManager, this))
            setChatType(chatType)
        }
        SendbirdChat.addConnectionHandler(HANDLER_ID, CircleChatConnectionHandler(this))
        SendbirdChat.addChannelHandler(HANDLER_ID, CircleChatOpenChannelHandler(this))
        if (currentOpenChannel == null) connect()
        return rootView
    }

    override fun onDestroyView() {
        SendbirdChat.removeConnectionHandler(HANDLER_ID)
        SendbirdChat.removeChannelHandler(HANDLER_ID)
        super.onDestroyView()
    }

    override fun onDestroy() {
        currentOpenChannel?.exit(null)
        currentOpenChannel = null
        super.onDestroy()
    }

    /** Connects the join info's chat user, unless connected already; handleConnectionState follows. */
    private fun connect() {
        val chat = CircleManager.baseInfo?.chat ?: return Extension.log("sendbird>>error: no chat to join")
        if (SendbirdChat.currentUser?.userId == chat.userId) return handleConnectionState(true)
        val activity = activity as? CircleActivity ?: return
        sbChatViewModel.sendbirdChatInit(activity, chat.appId, chat.userId, chat.token, { handleConnectionState(false) }) {
            sbChatViewModel.loadRoomInfo(chat.userId, chat.token, { handleConnectionState(false) }) { handleConnectionState(true) }
        }
    }

    /** Once connected, the channel is entered. */
    override fun handleConnectionState(isConnected: Boolean) {
        Extension.log("sendbird>>connected = $isConnected")
        if (isAdded && isConnected) enterChannel()
    }

    private fun enterChannel() {
        if (channelUrl.isBlank()) return Extension.log("sendbird>>error: Channel url null")
        OpenChannel.getChannel(channelUrl) { channel, e ->
            if (!isAdded) return@getChannel
            if (channel == null) {
                pendingRefresh = e
                return@getChannel
            }
            channel.enter { enterError ->
                pendingRefresh = enterError
                if (!isAdded || enterError != null) return@enter
                Extension.log("sendbird>>enter ok")
                currentOpenChannel = channel
                channel.getMyMutedInfo(MyMutedInfoCallback(this))
                loadMessages(Long.MAX_VALUE, true)
            }
        }
    }

    /** Enters the channel again (after entering had failed). */
    fun refresh() {
        pendingRefresh = null
        enterChannel()
    }

    /** A page of the PAGE_SIZE messages before [ts]; [isReset] makes it the whole list, else it joins the list. */
    fun loadMessages(ts: Long, isReset: Boolean) {
        val channel = currentOpenChannel ?: return
        loadingMore = true
        val params = MessageListParams().apply {
            previousResultSize = PAGE_SIZE
            nextResultSize = 0
            replyType = ReplyType.ALL
        }
        channel.getMessagesByTimestamp(ts, params) { messages, e ->
            loadingMore = false
            if (!isAdded || messages == null) return@getMessagesByTimestamp Extension.log("sendbird>>loadMessages $e")
            if (isReset) {
                circleChatAdapter.messageCache.clear()
                circleChatAdapter.messages.clear()
                isAtBottom = true
            }
            hasMore = messages.size >= PAGE_SIZE
            messages.map { ChatMessageViewItem(it) }.filter { Extension.isValidMessage(it) }
                .forEach { circleChatAdapter.messages.add(CircleChatAdapter.toChatData(it)) }
            circleChatAdapter.mergeMessages(::onMessageListCommitted)
        }
    }

    /** Change logs: updated and deleted messages change their rows; more pages are asked for. */
    fun onMessageChangeLogs(
        updated: List<BaseMessage>?, deletedIds: List<Long>?, hasMore: Boolean, token: String?, e: SendbirdException?
    ) {
        if (!isAdded) return
        if (e != null) return Extension.log("sendbird>>changeLogs $e")
        if (!updated.isNullOrEmpty()) circleChatAdapter.updateMessages(updated.map { ChatMessageViewItem(it) }, ::onMessageListCommitted)
        if (!deletedIds.isNullOrEmpty()) circleChatAdapter.removeMessages(deletedIds, ::onMessageListCommitted)
        if (hasMore && token != null) {
            currentOpenChannel?.getMessageChangeLogsSinceToken(token, MessageChangeLogsParams(), ::onMessageChangeLogs)
        }
    }

    /** After each change of the list: follow the newest row while at the bottom, else offer the jump to it. */
    fun onMessageListCommitted() {
        if (!isAdded) return
        if (isAtBottom) {
            binding.chatRecyclerView.scrollToPosition(circleChatAdapter.itemCount - 1)
        } else {
            binding.scrollToBottomButton.visibility = View.VISIBLE
        }
    }

    fun setMuted(muted: Boolean) {
        isUserMuted = muted
    }

    override fun sendMessage(msg: String, parent: ChatMessageViewItem?, emoticonItem: EmoticonResponseData.Item?) {
        if (!isAdded) return
        val channel = currentOpenChannel ?: return
        if (isUserMuted) return Extension.showMessage(requireActivity(), binding.root, getString(R.string.muted_message))
        if (emoticonItem == null) {
            if (msg.isNotBlank()) sendUserMessage(channel, msg.trim(), "TEXT", parent)
            return
        }
        val body = Gson().toJson(
            EmoticonMessageData(text = msg.trim(), item = EmoticonMessageData.Item(img = emoticonItem.img, webp = emoticonItem.webp))
        )
        circleViewModel.sendEmoticon(circleData = CircleActivity.currentBookmark, emotiId = emoticonItem.id) { usable ->
            if (usable && isAdded) sendUserMessage(channel, body, "EMOTICON", parent)
        }
    }

    /** The channel does not echo the user's own message: it joins the list when sent. */
    private fun sendUserMessage(channel: OpenChannel, text: String, type: String, parent: ChatMessageViewItem?) {
        val params = UserMessageCreateParams(text).apply {
            customType = type
            parentMessageId = parent?.messageId ?: 0L
        }
        channel.sendUserMessage(params) { message, e ->
            if (!isAdded || message == null) return@sendUserMessage Extension.log("sendbird>>send $e")
            circleChatAdapter.messages.add(CircleChatAdapter.toChatData(ChatMessageViewItem(message)))
            isAtBottom = true
            circleChatAdapter.mergeMessages(::onMessageListCommitted)
        }
    }

    /** The service offers no deletion here: after confirming, the message leaves this list. */
    private fun confirmDelete(data: ChatData) {
        val id = data.baseMessage?.messageId ?: return
        CircleDialog().create(
            getString(R.string.star_chat_delete_content), null, getString(R.string.star_chat_delete_subcontent), false
        ) { circleChatAdapter.removeMessages(listOf(id), ::onMessageListCommitted) }
            .show(childFragmentManager, "dialog_circle")
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v?.id == R.id.view_new_message) {
            isAtBottom = true
            binding.chatRecyclerView.scrollToPosition(circleChatAdapter.itemCount - 1)
        }
    }

    override fun isLoadingVisible(): Boolean = isAdded && ::binding.isInitialized && binding.root.visibility == View.VISIBLE

    override fun setLoadingVisible(visible: Boolean) {
        if (isAdded) binding.root.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun createMessageText(message: ChatMessageViewItem): SpannableStringBuilder {
        if (!isAdded) return SpannableStringBuilder("")
        return circleChatAdapter.buildMessageText(message, "", true, R.color.c_B4B3B7, true)
    }

    /** As CircleBmfChatFragment: TypeNormal in purple, TypeLive in red. */
    override fun setChatType(type: CircleChatType) {
        chatType = type
        if (!isAdded || !::circleChatAdapter.isInitialized) return
        circleChatAdapter.chatType = type
        binding.chatRecyclerView.setFadingEdgeLength(Extension.dpToPx(requireContext(), 20.0))
        if (type == CircleChatType.TypeNormal) {
            circleChatAdapter.setColors(
                R.color.c_BD88FF, R.color.c_BD88FF, R.color.c_6A3BC1, R.color.c_BD88FF, R.color.c_6A3BC1,
                R.color.c_0d6a3bc1, R.color.c_856A3BC1, R.color.circle_chat_background
            )
        } else {
            circleChatAdapter.setColors(
                R.color.c_FF7474, R.color.c_FF7474, R.color.c_D04647, R.color.c_FF7474, R.color.c_D04647,
                R.color.c_0dD04647, R.color.c_85D04647, R.color.circle_chat_background_live
            )
        }
    }

    companion object {
        const val PAGE_SIZE = 30
        private const val HANDLER_ID = "circle_chat_handler_id"
    }
}
