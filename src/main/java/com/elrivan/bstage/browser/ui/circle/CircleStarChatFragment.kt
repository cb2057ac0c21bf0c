/*
 * Shows messages from star users of one Sendbird open channel in a RecyclerView backed by
 * CircleStarChatAdapter. onCreateView builds the adapter, the data observer and the scroll
 * listener. It then either fetches the channel by channelUrl or, when useViewModel is set, loads
 * through CircleViewModel. Pages come from the companion loadMessages, which the scroll listener
 * and the connection handler call again, while the channel handler feeds live changes into the
 * adapter. Most overrides return early when the fragment is not added, so late callbacks never
 * touch the binding after detach, and the event bus registration made in onCreateView is undone in
 * onDestroyView.
 */
package com.elrivan.bstage.browser.ui.circle

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.common.setSafeOnClickListener
import com.elrivan.bstage.browser.databinding.FragmentCircleStarChatBinding
import com.elrivan.bstage.browser.eventbus.EventBusAction
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData
import com.elrivan.bstage.browser.ui.circle.utils.ChatRecyclerDataObserver
import com.elrivan.bstage.browser.ui.circle.utils.CircleExtension
import com.elrivan.bstage.browser.ui.circle.utils.FileUtils
import com.google.common.eventbus.Subscribe
import com.sendbird.android.SendbirdChat
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReplyType
import com.sendbird.android.params.MessageChangeLogsParams
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.params.common.MessagePayloadFilter
import com.sendbird.android.user.query.OperatorListQuery

class CircleStarChatFragment: CircleBaseStarChatFragment() {

    private val viewModel: CircleViewModel by viewModels()

    lateinit var circleStarChatAdapter: CircleStarChatAdapter

    lateinit var recyclerObserver: ChatRecyclerDataObserver

    /**
     * The scroll listener requests older pages only while this is true.
     */
    var hasMore = true

    /**
     * Null until the channel is fetched; while null, the channel path of loadMessages and
     * loadChangeLogs do nothing, and the handlers drop every message event because no URL matches.
     */
    var openChannel: OpenChannel? = null

    /**
     * Sender ids used as the senderUserIds filter for paged loads and checked against live
     * messages; the element type is nullable so a message without a sender can be looked up with
     * contains.
     */
    val starUserIds = arrayListOf<String?>()

    /**
     * Set true whenever a load starts; the scroll listener starts no new request while it is true.
     */
    var loadingMore = false

    var pendingUrl: String? = null

    /**
     * Empty by default; onCreateView fetches the channel only when this is not blank.
     */
    var channelUrl: String = ""

    /**
     * Adds the given item to the adapter and hides the loading skeleton; the channel handler calls
     * this for every accepted new message.
     */
    override fun deleteMessage(data: ChatMessageViewItem?) {
        if(!isAdded){
            return
        }
        recyclerObserver.enabled = true
        circleStarChatAdapter.addMessage(data)
        if (binding.weSkeleton.visibility == View.VISIBLE) {
            binding.weSkeleton.visibility = View.GONE
        }
    }

    override fun clearMessages() {
        if(!isAdded){
            return
        }
        if (binding.weSkeleton.visibility == View.VISIBLE) {
            binding.weSkeleton.visibility = View.GONE
        }
        circleStarChatAdapter.clearMessages()
        recyclerObserver.enabled = true
    }

    /**
     * Guava event bus subscriber. It refreshes every row only when the received status equals the
     * SUCCESS value of ImageDownLoadStatus.Status, and only logs any other status.
     */
    @Subscribe
    private fun onEventBusTranslateDownloadAction(data: EventBusAction.TranslateDownLoadStatus) {
        if(!isAdded){
            return
        }
        Extension.log("onEventBusTranslateDownloadAction ${CircleStarChatFragment::class.java.name}> ${data.status.name}")
        if (data.status == EventBusAction.ImageDownLoadStatus.Status.SUCCESS) {
            circleStarChatAdapter.notifyDataSetChanged()
        }
    }

    override fun reloadChat() {
        if(!isAdded){
            return
        }
        // The skeleton is shown only when nothing is loaded yet, so a reload over existing rows
        // keeps them visible.
        if (circleStarChatAdapter.messageItems.size <= 0) {
            binding.weSkeleton.visibility = View.VISIBLE
        }

        circleStarChatAdapter.reloadMessages()
        recyclerObserver.enabled = true
    }

    override fun scrollToBottom() {
        if(!isAdded){
            return
        }
        binding.list.scrollToPosition(circleStarChatAdapter.itemCount - 1)
    }

    override fun sendFile(fileMessageData: FileMessageData) {
        if(!isAdded){
            return
        }
        if (binding.weSkeleton.visibility == View.VISIBLE) {
            binding.weSkeleton.visibility = View.GONE
        }
        // Queues a local ChatData that wraps the file data in tempMessages and submits it, so the
        // file appears in the list; the first flag is false and the other three slots are null.
        circleStarChatAdapter.tempMessages.add(ChatData(false, null, null, null, fileMessageData))
        circleStarChatAdapter.submitMessages()
        recyclerObserver.enabled = true
    }

    override fun sendText(filePath: String) {
        if(!isAdded){
            return
        }
        // Only hands the path to the adapter's updateFileMessage; the skeleton and observer are
        // left as they are.
        circleStarChatAdapter.updateFileMessage(filePath)
    }

    override fun editMessage(messageViewItem: ChatMessageViewItem?, message: String?) {
        if(!isAdded){
            return
        }
        // The update is applied only for a non-empty message equal to
        // CircleExtension.currentMessage(); for example, if that returns "hi" and message is
        // "hello", the call returns without touching the list.
        if (message.isNullOrEmpty()) {
            return
        }
        val currentMessage = CircleExtension.currentMessage()
        if (currentMessage != message) {
            return
        }
        if (binding.weSkeleton.visibility == View.VISIBLE) {
            binding.weSkeleton.visibility = View.GONE
        }
        circleStarChatAdapter.updateMessage(messageViewItem)
        recyclerObserver.enabled = true
    }

    fun loadOperators(listQuery: OperatorListQuery, success: (() -> Unit)? = null) {
        Extension.log("listQuery.hasNext = ${listQuery.hasNext}")
        // Requests one page of the query, adds its operators to the stars, then the next page;
        // the optional success callback runs after the last page.
        listQuery.next { users, e ->
            if (e != null) {
                Extension.log("sendbird>star>error: operators ${e.message}")
                return@next
            }
            users?.forEach { starUserIds.add(it.userId) }
            if (listQuery.hasNext) loadOperators(listQuery, success) else success?.invoke()
        }
    }

    fun loadChangeLogs() {
        // Needs both a change log token and a fetched channel. The reconnect path without a token
        // asks by timestamp instead; both end in onChangeLogs.
        if (changeLogToken == null) return

        val channel = openChannel ?: return
        channel.getMessageChangeLogsSinceToken(
            changeLogToken!!,
            MessageChangeLogsParams(),
            ::onChangeLogs
        )
    }

    /**
     * Applies a page of change logs: edits in place, deletes by id; keeps the token and asks for the next page while
     * there is more.
     */
    fun onChangeLogs(updated: List<BaseMessage>?, deletedIds: List<Long>?, hasMore: Boolean, token: String?, e: SendbirdException?) {
        if (e != null || !isAdded) return
        changeLogToken = token
        circleStarChatAdapter.updateMessages(updated.orEmpty().map { ChatMessageViewItem(it) })
        deletedIds?.forEach { circleStarChatAdapter.deleteMessage(it) }
        if (hasMore) loadChangeLogs()
    }

    companion object {
        fun loadMessages(fragment: CircleStarChatFragment, timestamp: Long, token: String? = null, isReset: Boolean = false) {
            // View-model path: requests STAR messages for the bookmarked item and the current
            // circle, passing the token on; timestamp and isReset are not used on this path.
            if (fragment.useViewModel) {
                fragment.loadingMore = true

                fragment.viewModel.loadChatMessages(CircleActivity.currentBookmark, CircleManager.requireRoomInfo().id, token, "STAR") { messages ->
                    fragment.loadingMore = false
                    if (messages.isNullOrEmpty()) {
                        fragment.hasMore = false
                    } else if (fragment.isAdded) {
                        fragment.binding.weSkeleton.visibility = View.GONE
                        fragment.circleStarChatAdapter.addMessages(messages)
                        // the first page shows the newest message
                        if (token == null) fragment.scrollToBottom()
                    }
                }
            } else {
                // Returns before loadingMore is set when no channel is fetched, so a later scroll
                // can try again.
                val channel = fragment.openChannel ?: return
                fragment.loadingMore = true

                // Asks for up to 50 messages before the timestamp and none after, oldest first,
                // excluding one created exactly at it; with Long.MAX_VALUE this is the newest 50
                // from star senders, and with the first item's createdAt it is the 50 before that
                // item.
                val params = MessageListParams().apply {
                    senderUserIds = fragment.starUserIds
                    previousResultSize = 50
                    nextResultSize = 0
                    isReverse = false
                    isInclusive = false
                    replyType = ReplyType.ALL
                    messagePayloadFilter = MessagePayloadFilter(
                        includeMetaArray = true,
                        includeThreadInfo = true,
                        includeParentMessageInfo = true
                    )
                }

                channel.getMessagesByTimestamp(timestamp, params) { messages, e ->
                    fragment.loadingMore = false
                    if (e != null || !fragment.isAdded) return@getMessagesByTimestamp
                    // A short page is the last; a reset page replaces what was loaded.
                    fragment.hasMore = messages.orEmpty().size >= params.previousResultSize
                    if (isReset) fragment.circleStarChatAdapter.messageItems.clear()
                    if (!messages.isNullOrEmpty()) fragment.binding.weSkeleton.visibility = View.GONE
                    fragment.circleStarChatAdapter.addMessages(messages.orEmpty().map { ChatMessageViewItem(it) })
                    if (timestamp == Long.MAX_VALUE) fragment.scrollToBottom()
                }
            }
        }
    }

    override fun updateChannel(time: String, isStared: Boolean, isFollowed: Boolean) {
        if(!isAdded){
            return
        }
        // The time string becomes the toolbar title; the star icon follows isStared and the
        // floating ask button follows isFollowed.
        binding.toolbarTitle.text = time
        if (isStared) {
            binding.imageViewStar.visibility = View.VISIBLE
        } else {
            binding.imageViewStar.visibility = View.GONE
        }
        if (isFollowed) {
            binding.layoutAskFloating.visibility = View.VISIBLE
        } else {
            binding.layoutAskFloating.visibility = View.GONE
        }
    }

    var themeColor: String = ""

    override fun showError(themeColor: String) {
        if(!isAdded){
            return
        }
    }

    override fun setTyping(isTyping: Boolean) {
        if(!isAdded){
            return
        }
        // Stores the flag on the adapter and refreshes every row.
        circleStarChatAdapter.isTyping = isTyping
        circleStarChatAdapter.notifyDataSetChanged()
    }

    override fun setLoading(loading: Boolean) {
        if(!isAdded){
            return
        }
        // Adds 10 dp of bottom padding to the list while loading and removes it afterwards.
        binding.list.setPadding(0, 0, 0, if (loading) Extension.dpToPx(requireContext(),10.0) else 0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Only request code 10001 is handled; an empty grantResults, as from a cancelled
            // request, is ignored.
            10001 -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, updates the shared state and opens the picker for images and
                    // videos through fileLauncher.
                    CircleExtension.updateState("CircleStarChatFragment.PERMISSION", false)
                    FileUtils.openFilePicker("image/* video/*", fileLauncher, requireContext())
                } else {
                    // On denial the request is repeated while the system still reports that a
                    // rationale should be shown; once it does not, only a Permission Denied
                    // message appears.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            10001
                        )
                    } else {
                        Extension.showMessage(
                            requireActivity(),
                            binding.root,
                            "Permission Denied",
                        )
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The binding and root view are built once and reused when the view is recreated, while
        // the adapter, observer and scroll listener below are made anew on every call.
        if (rootView == null) {
            binding = FragmentCircleStarChatBinding.inflate(inflater, container, false)

            binding.layoutAskFloating.setSafeOnClickListener(
                { scrollToBottom() }
            )
            // Fills the fan club string with the circle creator's nickname.
            binding.toolbarSubtitle.text =
                String.format(getString(R.string.txt_circle_fan_club),
                    CircleManager.requireRoomInfo().creator.nickname)
            showError(themeColor)
            rootView = binding.root
        }

        circleStarChatAdapter = CircleStarChatAdapter(
            requireContext(),
            { item -> ChatAction.editMessage(CircleActivity.circleIndex, item) },
            { item -> ChatAction.replyMessage(CircleActivity.circleIndex, item) },
            { url -> ChatAction.clickedUrl(CircleActivity.circleIndex, url) }
        )
        // An image's file is checked by its message, a video's by its id.
        circleStarChatAdapter.downloadCallback = { item ->
            if (item.baseMessage?.customType == "VIDEO") StarMessageIdDownloadCallback(this, item.messageId)
            else ItemDownloadCallback(this, item)
        }
        binding.list.adapter = circleStarChatAdapter
        // Item animations are turned off for this list.
        binding.list.itemAnimator = null

        // The observer is built from the list and the new adapter, then given to that adapter.
        recyclerObserver = ChatRecyclerDataObserver(binding.list, circleStarChatAdapter)
        circleStarChatAdapter.registerAdapterDataObserver(recyclerObserver)

        binding.list.addOnScrollListener(StarScrollListener(this@CircleStarChatFragment))

        // On the channel path the channel is fetched by URL, and a blank URL is only logged so
        // nothing loads; on the view-model path the newest page loads at once from Long.MAX_VALUE.
        if (!useViewModel) {
            if (channelUrl.isNullOrBlank()) {
                Extension.log("sendbird>star>error: Channel url null")
            } else {
                // The channel opens once the room's chat connection is up (StarConnectionHandler.onConnected).
                SendbirdChat.addConnectionHandler("star_connection_handler_id", StarConnectionHandler(this))
                if (SendbirdChat.currentUser != null) openStarChannel()
            }
        } else {
            loadMessages(this@CircleStarChatFragment, Long.MAX_VALUE)
        }

        try {
            // Lets the subscriber above receive download status events; any exception from
            // registering is swallowed.
            EventBusAction.getInstance().register(this)
        } catch (e: Throwable) {
            // no-op
        }

        return rootView
    }

    /** Opens the star channel: enters it, takes its operators as the stars and loads the newest page. */
    fun openStarChannel() {
        OpenChannel.getChannel(channelUrl) { channel, e ->
            if (channel == null || !isAdded) {
                Extension.log("sendbird>star>error: ${e?.message}")
                return@getChannel
            }
            openChannel = channel
            // Entering makes the channel's events reach the handlers; the operators are the stars.
            channel.enter { enterError ->
                if (enterError != null) Extension.log("sendbird>star>error: ${enterError.message}")
                SendbirdChat.addChannelHandler("star_channel_handler_id", StarOpenChannelHandler(this))
                loadOperators(channel.createOperatorListQuery(100)) {
                    loadMessages(this@CircleStarChatFragment, Long.MAX_VALUE)
                }
            }
        }
    }

    var useViewModel = false

    var changeLogToken: String? = null

    /**
     * Created as a property so registration happens before the fragment is created, as the
     * activity result API requires; a picked file's uri is kept in pendingUrl.
     */
    private val fileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) pendingUrl = result.data?.data?.toString()
        }

    override fun onDestroyView() {
        try {
            // Unregistered before the view goes away, with any exception ignored.
            EventBusAction.getInstance().unregister(this)
        } catch (e: Throwable) {
            // no-op
        }
        super.onDestroyView()

        // Only the channel path removes the Sendbird connection and channel handlers stored under
        // these ids and updates the shared state.
        if (!useViewModel) {
            SendbirdChat.removeConnectionHandler("star_connection_handler_id")
            SendbirdChat.removeChannelHandler("star_channel_handler_id")

            CircleExtension.updateState("CircleStarChatFragment.onDestroyView", true)
        }
    }

}
