/*
 * Shows a circle's chat as a bottom-anchored RecyclerView list, sends text or emoticon messages,
 * and loads older history when the user scrolls to the top. onCreateView builds the adapter and
 * scroll listener, starts the first load through circleViewModel and observes chatLiveData;
 * callback objects built with this fragment receive the load and send results. The scroll
 * listener, those callbacks and checkLastPosition share isLoadingPrevious, hasPreviousMessages and
 * isAtBottom. Sending takes one of two routes: when CircleExtension.circleType is "STAR"
 * everything goes through circleViewModel, and otherwise plain text goes through bmfChatViewModel.
 * starUserId must be set before onCreateView, and the EventBus registration made there is paired
 * with unregistration in onDestroyView.
 */
package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.databinding.FragmentCircleChatBinding
import com.elrivan.bstage.browser.eventbus.EventBusAction
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.network.log.ActivityLogManager
import com.elrivan.bstage.browser.service.grpc.ChatGrpcInterface
import com.elrivan.bstage.browser.service.grpc.ChatGrpcType
import com.elrivan.bstage.browser.ui.circle.CircleChatFragment.CircleChatType
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.EmoticonMessageData
import com.elrivan.bstage.browser.ui.circle.dialog.CircleDialog
import com.elrivan.bstage.browser.ui.circle.utils.CircleExtension
import com.google.common.eventbus.Subscribe
import com.google.gson.Gson
import java.text.DateFormat

class CircleBmfChatFragment : CircleBaseChatFragment() {

    val circleViewModel by viewModels<CircleViewModel>()
    private val bmfChatViewModel by viewModels<CircleChatBMFChatViewModel>()

    /**
     * onCreateView reads this when it builds the adapter, so it must be assigned before the view
     * is created or the lateinit access throws.
     */
    lateinit var starUserId: String
    override lateinit var circleChatAdapter: CircleChatAdapter
    /**
     * Guards the scroll listener so that only one older-history request is started at a time; the
     * load's callback (onMessagesLoaded) sets it back to false.
     */
    var isLoadingPrevious = false
    /**
     * onCreateView starts the initial load only when this is not blank, so with the empty default
     * no messages are requested.
     */
    var channelUrl = ""
    var hasPreviousMessages = true  // ✅ 더 불러올 이전 메시지 있는지 여부
    /**
     * Recomputed when scrolling settles or goes idle; while true, checkLastPosition jumps to the
     * newest item so the list follows incoming messages.
     */
    var isAtBottom = true

    /**
     * Stored even while the fragment is detached, so that onCreateView can apply it to the new
     * adapter through setChatType.
     */
    private var chatType = CircleChatType.TypeNormal

    lateinit var binding: FragmentCircleChatBinding

    /**
     * Reports the visibility of the whole binding root. It returns false when detached and true if
     * reading the binding throws, for example before the lateinit binding is set.
     */
    override fun isLoadingVisible(): Boolean {
        if (!isAdded) {
            return false
        }
        return try {
            binding.root.visibility == View.VISIBLE
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Returns an empty builder when detached; otherwise the adapter builds the text with
     * highlighting on, no keyword and multi-line layout.
     */
    override fun createMessageText(message: ChatMessageViewItem): SpannableStringBuilder {
        if (!isAdded) {
            return SpannableStringBuilder("")
        }
        return circleChatAdapter.buildMessageText(
            message = message,
            keyword = "",
            isHighlight = true,
            highlightColor = R.color.c_B4B3B7,
            isMultipleLine = true,
        )
    }

    override fun sendMessage(msg: String, parent: ChatMessageViewItem?, emoticonItem: EmoticonResponseData.Item?) {
        if (!isAdded) {
            return
        }
        if (CircleExtension.circleType == "STAR") {
            // Shared with the send callback, which reads the final text and type
            var message = msg
            var type = "TEXT"
            // The emoticon and the trimmed text are wrapped into EmoticonMessageData JSON, and the
            // type becomes EMOTICON before the request, so the callback sees these final values.
            if (emoticonItem != null) {
                message = Gson().toJson(
                    EmoticonMessageData(
                        text = msg.trim(),
                        item = EmoticonMessageData.Item(
                            img = emoticonItem.img,
                            webp = emoticonItem.webp
                        )
                    )
                )
                type = "EMOTICON"
                circleViewModel.sendEmoticon(
                    circleData = CircleActivity.currentBookmark,
                    emotiId = emoticonItem.id,
                    callback = { usable ->
                        if (usable) {
                            circleViewModel.sendMessages(
                                CircleActivity.currentBookmark, CircleManager.requireRoomInfo().id, message, type, parent, false
                            )
                        }
                    }
                )
            } else {
                // Plain text in STAR circles is sent untrimmed, as TEXT, with the given parent and
                // no retry.
                circleViewModel.sendMessages(
                    circleData = CircleActivity.currentBookmark,
                    circleId = CircleManager.requireRoomInfo().id,
                    msg = message,
                    msgType = type,
                    parent = parent,
                    isRetry = false
                )
            }
            // Returning here stops STAR circles from falling through to the route below.
            return
        }

        // Outside STAR circles, emoticons still go through circleViewModel, but the callback is a
        // MessageSendCallback that carries the JSON string.
        if (emoticonItem != null) {
            val message = Gson().toJson(
                EmoticonMessageData(
                    text = msg.trim(),
                    item = EmoticonMessageData.Item(
                        img = emoticonItem.img,
                        webp = emoticonItem.webp
                    )
                )
            )
            circleViewModel.sendEmoticon(
                circleData = CircleActivity.currentBookmark,
                emotiId = emoticonItem.id,
                callback = { usable ->
                    if (usable) {
                        bmfChatViewModel.sendMessage(msg = message, type = ChatGrpcType.MessageType.EMOTICON, parentMessageId = null)
                    }
                }
            )

        } else {
            // Plain text goes through bmfChatViewModel trimmed and with no parent id, so the
            // parent argument is not used on this path.
            bmfChatViewModel.sendMessage(
                msg = msg.trim(),
                type = ChatGrpcType.MessageType.TEXT,
                parentMessageId = null
            )
        }
    }

    /**
     * Stores the type before the attach check, and updates the binding and adapter only when each
     * is initialized, so it can be called before onCreateView. TypeNormal gets the purple palette
     * and any other type gets the red one; both use a 20dp fading edge.
     */
    override fun setChatType(type: CircleChatType) {
        this.chatType = type
        if (!isAdded) {
            return
        }
        if (::circleChatAdapter.isInitialized) {
            circleChatAdapter.chatType = type
        }

        if (type == CircleChatType.TypeNormal) {
            if (::binding.isInitialized) {
                binding.recyclerView.setFadingEdgeLength(Extension.dpToPx(requireContext(), 20.0))
            }
            if (::circleChatAdapter.isInitialized) {
                circleChatAdapter.setColors(
                    nameText = R.color.c_BD88FF,
                    timeText = R.color.c_BD88FF,
                    messageText = R.color.c_6A3BC1,
                    highlightText = R.color.c_BD88FF,
                    linkText = R.color.c_6A3BC1,
                    menuShadowStart = R.color.c_0d6a3bc1,
                    menuShadowEnd = R.color.c_856A3BC1,
                    rootBackground = R.color.circle_chat_background
                )
            }
        } else {
            if (::binding.isInitialized) {
                binding.recyclerView.setFadingEdgeLength(Extension.dpToPx(requireContext(), 20.0))
            }
            if (::circleChatAdapter.isInitialized) {
                circleChatAdapter.setColors(
                    nameText = R.color.c_FF7474,
                    timeText = R.color.c_FF7474,
                    messageText = R.color.c_D04647,
                    highlightText = R.color.c_FF7474,
                    linkText = R.color.c_D04647,
                    menuShadowStart = R.color.c_0dD04647,
                    menuShadowEnd = R.color.c_85D04647,
                    rootBackground = R.color.circle_chat_background_live
                )
            }
        }
    }

    /**
     * Toggles the whole root, using INVISIBLE rather than GONE so the layout keeps its space.
     */
    override fun setLoadingVisible(visible: Boolean) {
        if (!isAdded) {
            return
        }
        if (visible) {
            binding.root.visibility = View.VISIBLE
        } else {
            binding.root.visibility = View.INVISIBLE
        }
    }

    override fun handleConnectionState(isConnected: Boolean) {
        if (!isAdded) {
            return
        }
    }


    /**
     * Logs a circle event for the current circle, then shows a delete confirmation; the service
     * offers no deletion here, so confirming takes the message out of this list.
     */
    fun showConfirmDialog(data: ChatData) {
        ActivityLogManager.getInstance().logCircleEvent(
            CircleManager.requireRoomInfo(),
            CircleActivity.currentStageInfo,
            Extension.formatUrl(6, CircleActivity.currentBookmark?.url.orEmpty(), false)
        )
        val dialog = CircleDialog().create(
            getString(R.string.star_chat_delete_content),
            null,
            getString(R.string.star_chat_delete_subcontent),
            false,
            { circleChatAdapter.removeMessages(listOfNotNull(data.baseMessage?.messageId)) { checkLastPosition(false) } },
        )
        dialog.show(childFragmentManager, "dialog_circle")
    }

    /**
     * Does nothing unless isScrolled is true. It then jumps to the last item if the user was at
     * the bottom, and, only once the list is idle, shows the new-message view when items lie past
     * the last visible one: with 10 items and position 7 last visible, 9 > 7, so the view shows.
     */
    fun checkLastPosition(isScrolled: Boolean) {
        Extension.log("checkLastPosition => $isAtBottom || $isScrolled")
        if (isScrolled) {
            if (isAtBottom) {

                binding.recyclerView.adapter?.let {
                    binding.recyclerView.scrollToPosition(it.itemCount - 1)
                }
            }

            if (isAdded) {
                if (binding.recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (binding.recyclerView.layoutManager is LinearLayoutManager) {
                        binding.viewNewMessage.visibility =
                            if (circleChatAdapter.currentList.size - 1 > (binding.recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                    }
                }
            }
        }

    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // For this view id, marks the user as at the bottom so that later checkLastPosition
            // calls keep following new messages, then jumps to the last item.
            R.id.view_new_message -> {
                isAtBottom = true
                binding.recyclerView.scrollToPosition(circleChatAdapter.itemCount - 1)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflates only when rootView is null; a kept rootView reuses the existing binding, while
        // the adapter below is recreated on every call.
        if (rootView == null) {
            binding = FragmentCircleChatBinding.inflate(inflater, container, false)
            binding.viewNewMessage.setOnClickListener(this)
            rootView = binding.root
        }

        circleChatAdapter = CircleChatAdapter(
            requireActivity(), starUserId,
            onMenuItemSelected = { itemId, data -> if (itemId == R.id.menu_chat_delete) showConfirmDialog(data) else replyMessage(data) },
            onTextLinkClick = { openLink(it) },
            { DateFormat.getTimeInstance(DateFormat.SHORT).format(it) }
        )
        // Applies the stored chat type now that both the binding and the adapter exist.
        setChatType(chatType)

        binding.recyclerView.adapter = circleChatAdapter
        // Without an animator, list updates appear at once with no change animations.
        binding.recyclerView.itemAnimator = null


        val layoutManager = LinearLayoutManager(requireContext())
        // Fills from the bottom, so a short chat sits against the lower edge like the end of a
        // conversation.
        layoutManager.stackFromEnd = true
        binding.recyclerView.layoutManager = layoutManager

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                Extension.log("lastVisibleItem = ${layoutManager.findLastVisibleItemPosition()}")
                Extension.log("circleChatAdapter.currentList.size = ${circleChatAdapter.currentList.size}")
                // Shows the new-message view while any item lies below the last visible position:
                // with 20 items, last visible 19 hides it and 15 shows it.
                if (circleChatAdapter.currentList.size - 1 > layoutManager.findLastVisibleItemPosition()) {
                    binding.viewNewMessage.visibility = View.VISIBLE
                } else {
                    binding.viewNewMessage.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // At the top of the list: load older messages before the first one
                if (!recyclerView.canScrollVertically(-1) && hasPreviousMessages && !isLoadingPrevious && circleChatAdapter.currentList.isNotEmpty()) {
                    // The first item's messageId becomes the ts cursor for the older page; if that
                    // item has no baseMessage, no load starts.
                    val firstItem = circleChatAdapter.currentList.firstOrNull()
                    val baseMessage = firstItem?.baseMessage
                    if (baseMessage != null) {
                        val ts = baseMessage.messageId.toString()
                        // Set before the request so that later scroll events skip loading while
                        // this one is pending.
                        isLoadingPrevious = true
                        circleViewModel.loadMessages(
                            circleData = CircleActivity.currentBookmark,
                            circleId = CircleManager.requireRoomInfo().id,
                            ts = ts,
                            size = null,
                            callback = { onMessagesLoaded(it, ts) }
                        )
                    }
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Counts as at the bottom when the last visible position is within the last
                    // two items: with 30 items, last visible 28 gives true and 27 gives false.
                    isAtBottom = (binding.recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= circleChatAdapter.itemCount - 2
                    Extension.log("checkLastPosition => $newState //$isAtBottom")
                }
            }

        })
        if (isAdded) {
            if (channelUrl.isBlank()) {
                Extension.log("sendbird>>error: Channel url null")
            } else {
                Extension.log("sendbird>>enter ok")

                // The initial load passes a null ts, unlike the scroll path, which passes the
                // first message's id; the flag keeps the top-of-list loader from firing meanwhile.
                isLoadingPrevious = true
                circleViewModel.loadMessages(
                    circleData = CircleActivity.currentBookmark,
                    circleId = CircleManager.requireRoomInfo().id,
                    ts = null,
                    size = null,
                    callback = { onMessagesLoaded(it, null) }
                )
                // The room's chat stream: a message that arrives joins the list as a sent one does.
                val chat = CircleManager.baseInfo?.chat
                bmfChatViewModel.initChat(activity as? CircleActivity, chat?.appId, chat?.token, ChatGrpcInterface {
                    val item = ChatMessageViewItem(CircleViewModel.toBaseMessage(it))
                    circleViewModel.chatLiveData.value = item
                    // the creator's and star users' messages reach the star feed too
                    if (it.sender.type == "STAR" || it.sender.userId == starUserId)
                        (parentFragmentManager.findFragmentById(R.id.containerStarChat) as? CircleStarBmfChatFragment)?.addMessage(item)
                })

            }
        }

        // Bound to viewLifecycleOwner, so LiveData stops delivering once this view is destroyed.
        circleViewModel.chatLiveData.observe(viewLifecycleOwner) { item ->
            circleChatAdapter.messages.add(CircleChatAdapter.toChatData(item))
            circleChatAdapter.mergeMessages { checkLastPosition(true) }
        }

        // Registration errors are ignored so view creation continues; onDestroyView makes the
        // matching unregister call.
        try {
            EventBusAction.getInstance().register(this)
        } catch (e: Throwable) {

        }

        return rootView
    }

    /** A page (oldest first; ts null: the newest page) joins the list; an empty one ends the paging. */
    private fun onMessagesLoaded(messages: List<ChatMessageViewItem>?, ts: String?) {
        isLoadingPrevious = false
        if (messages.isNullOrEmpty()) {
            hasPreviousMessages = false
            return
        }
        messages.forEach { circleChatAdapter.messages.add(CircleChatAdapter.toChatData(it)) }
        circleChatAdapter.mergeMessages { checkLastPosition(ts == null) }
    }

    /**
     * Called by the Guava EventBus for TranslateDownLoadStatus posts; when the status is SUCCESS,
     * the whole list is rebound.
     */
    @Subscribe
    private fun onEventBusTranslateDownloadAction(action: EventBusAction.TranslateDownLoadStatus) {
        if (isAdded.not()) {
            return
        }
        Extension.log("onEventBusTranslateDownloadAction ${this::class.java.name}> ${action.status.name}")
        if (action.status == EventBusAction.ImageDownLoadStatus.Status.SUCCESS) {
            circleChatAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        try {
            // Unregisters before the view is torn down so events stop reaching the adapter;
            // errors, such as when not registered, are ignored.
            EventBusAction.getInstance().unregister(this)
        } catch (e: Throwable) {

        }
        bmfChatViewModel.release()
        super.onDestroyView()
    }

    companion object {}
}
