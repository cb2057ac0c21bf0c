/*
 * Shows the star chat messages for the current circle and keeps the list in step with chat events.
 * The layout is inflated once, but every onCreateView builds a new adapter and data observer and
 * loads the newest page of "STAR" messages. LoadMoreScrollListener asks for more pages through
 * loadMessagesPreviousMessages, and the two share loadingMessages and hasMoreMessages so that
 * loads don't overlap and stop after an empty page. Each override returns early when the fragment
 * isn't added, because binding and the adapter are lateinit. The fragment registers on the event
 * bus in onCreateView and unregisters in onDestroyView.
 */
package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.google.common.eventbus.Subscribe

class CircleStarBmfChatFragment : CircleBaseStarChatFragment()
{

    /**
     * Replaced on every onCreateView; the scroll listener and the download callbacks read it, so
     * they must only run after the view exists.
     */
    lateinit var circleStarChatAdapter: CircleStarChatAdapter

    lateinit var recyclerObserver: ChatRecyclerDataObserver

    /**
     * Set while a page request is pending; the scroll listener starts no load while it is true.
     */
    var loadingMessages = false

    /**
     * Cleared when a request returns null or no messages; nothing in this class sets it back to
     * true, so later scrolls to the top load nothing.
     */
    var hasMoreMessages = true

    /**
     * A null messageId asks for the first page; otherwise the id is passed to the view model as
     * the reference for the next page.
     */
    fun loadMessagesPreviousMessages(messageId: String? = null, scrollDown: Boolean = false)
    {
        loadingMessages = true
        // The result is handled on the UI thread; if activity is null by then, the block never
        // runs and loadingMessages stays true.
        viewModel.loadChatMessages(CircleActivity.currentBookmark, CircleManager.requireRoomInfo().id, messageId, "STAR") { messages ->
            activity?.runOnUiThread {
                loadingMessages = false
                if (messages.isNullOrEmpty())
                {
                    hasMoreMessages = false
                }
                else
                {
                    // Each page is sorted by createdAt before it is added, so times 30, 10, 20 are
                    // added as 10, 20, 30.
                    binding.layoutNoReport.visibility = View.GONE
                    circleStarChatAdapter.addMessages(messages.sortedBy { it.createdAt })
                    // The first load always jumps to the newest message; later pages do so only
                    // when scrollDown is passed.
                    if (scrollDown || messageId == null) scrollToBottom()
                }
            }
        }
    }

    private val viewModel: CircleViewModel by viewModels()

    /**
     * Read by showError during the first inflation, where it still holds its initial value unless
     * it was set earlier.
     */
    var themeColor = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // the layout is inflated only once and reused afterwards
        if (rootView == null)
        {
            binding = FragmentCircleStarChatBinding.inflate(inflater, container, false)

            binding.layoutAskFloating.setSafeOnClickListener { scrollToBottom() }

            // Puts the circle creator's nickname into the empty-state text.
            binding.noReportDescription.text = String.format(getString(R.string.no_report_description), CircleManager.requireRoomInfo().creator.nickname)

            showError(themeColor)
            rootView = binding.root
        }

        // A new adapter is built even when rootView is reused, and the page load further down
        // fills it again; the three lambdas forward edit, reply and URL clicks to ChatAction with
        // the current circle index.
        circleStarChatAdapter = CircleStarChatAdapter(requireContext(),
            { item -> ChatAction.editMessage(CircleActivity.circleIndex, item) },
            { item -> ChatAction.replyMessage(CircleActivity.circleIndex, item) },
            { url -> ChatAction.clickedUrl(CircleActivity.circleIndex, url) }
        )
        // An image's file is checked by its message, a video's by its id.
        circleStarChatAdapter.downloadCallback = { item ->
            if (item.baseMessage?.customType == "VIDEO") MessageIdDownloadCallback(this, item.messageId)
            else MessageDownloadCallback(this, item)
        }

        binding.list.adapter = circleStarChatAdapter

        // With no item animator, added pages and full refreshes appear without animation.
        binding.list.itemAnimator = null

        // Tied to this adapter; the chat callbacks below set its enabled flag to true.
        recyclerObserver = ChatRecyclerDataObserver(binding.list, circleStarChatAdapter)
        circleStarChatAdapter.registerAdapterDataObserver(recyclerObserver)
        binding.list.addOnScrollListener(LoadMoreScrollListener(this))

        loadMessagesPreviousMessages()

        try
        {
            // Any error from registering is swallowed so that view creation continues.
            EventBusAction.getInstance().register(this)
        } catch (ignored: Throwable)
        {

        }


        Extension.log("create CircleStarBmfChatFragment")

        return rootView
    }

    /**
     * Called by the Guava event bus; on success, every row is rebound.
     */
    @Subscribe
    private fun onEventBusTranslateDownloadAction(action: EventBusAction.TranslateDownLoadStatus)
    {
        if (!isAdded) return
        Extension.log("onEventBusTranslateDownloadAction " + CircleStarBmfChatFragment::class.java.name + "> " + action.status.name)
        if (action.status == EventBusAction.ImageDownLoadStatus.Status.SUCCESS)
        {
            circleStarChatAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView()
    {
        try
        {
            // Undoes the registration from onCreateView and ignores errors in the same way.
            EventBusAction.getInstance().unregister(this)
        } catch (ignored: Throwable)
        {
        }
        super.onDestroyView()
    }

    override fun clearMessages()
    {
        if (!isAdded) return
        if (binding.layoutNoReport.visibility == View.VISIBLE) binding.layoutNoReport.visibility = View.GONE

        circleStarChatAdapter.clearMessages()

        recyclerObserver.enabled = true
    }

    override fun reloadChat()
    {
        if (!isAdded) return
        // Shows the empty state when the adapter has no messages; this method never hides it.
        if (circleStarChatAdapter.messageItems.size <= 0) binding.layoutNoReport.visibility = View.VISIBLE

        circleStarChatAdapter.reloadMessages()

        recyclerObserver.enabled = true
    }

    override fun sendText(filePath: String)
    {
        if (!isAdded) return
        // Hands the path to the adapter's updateFileMessage and leaves the observer untouched.
        circleStarChatAdapter.updateFileMessage(filePath)

    }

    override fun deleteMessage(item: ChatMessageViewItem?)
    {
        if (!isAdded) return
        // The observer is enabled before the removal here, whereas the other callbacks enable it
        // after their change.
        recyclerObserver.enabled = true
        circleStarChatAdapter.removeItem(item)

        if (binding.layoutNoReport.visibility == View.VISIBLE) binding.layoutNoReport.visibility = View.GONE

    }

    /** A star message that arrived on the room's BMF chat stream joins the feed. */
    fun addMessage(item: ChatMessageViewItem)
    {
        if (!isAdded) return
        binding.layoutNoReport.visibility = View.GONE
        recyclerObserver.enabled = true
        circleStarChatAdapter.addMessages(listOf(item))
    }

    override fun scrollToBottom()
    {
        if (!isAdded) return
        // With 5 items the list scrolls to position 4; with none it is given -1.
        val position = circleStarChatAdapter.itemCount - 1
        binding.list.scrollToPosition(position)
    }

    override fun editMessage(message: ChatMessageViewItem?, messageId: String?)
    {
        if (!isAdded) return
        // Only an edit whose non-empty id equals CircleExtension.currentId() updates a row.
        if (messageId == null) return
        if (messageId.isEmpty()) return
        if (CircleExtension.currentId() != messageId) return

        if (binding.layoutNoReport.visibility == View.VISIBLE) binding.layoutNoReport.visibility = View.GONE

        circleStarChatAdapter.updateMessage(message)

        recyclerObserver.enabled = true
    }

    override fun sendFile(fileMessageData: FileMessageData)
    {
        if (!isAdded) return
        if (binding.layoutNoReport.visibility == View.VISIBLE) binding.layoutNoReport.visibility = View.GONE

        // Wraps the file in a ChatData whose other fields are false or null, adds it to
        // tempMessages and shows it after the messages.
        val chatData = ChatData(false, null,
            null,
            null,
            fileMessageData
        )
        circleStarChatAdapter.tempMessages.add(chatData)

        circleStarChatAdapter.submitMessages()

        recyclerObserver.enabled = true

    }

    override fun setLoading(loading: Boolean)
    {
        if (!isAdded) return

        // Adds 10 dp of bottom padding while loading and sets it back to 0 otherwise.
        var bottomPadding = 0
        if (loading)
        {
            bottomPadding = Extension.dpToPx(requireContext(), 10.0)
        }
        binding.list.setPadding(0, 0, 0, bottomPadding)
    }

    override fun showError(themeColor: String)
    {
        if (!isAdded) return
    }

    override fun updateChannel(time: String, isNewChannel: Boolean, isFanChannel: Boolean)
    {
        if (!isAdded) return
        // The time string goes into the name field.
        binding.name.text = time

        // The arrow is shown only for a new channel, and the floating button only for a fan
        // channel.
        if (isNewChannel) binding.arrowDown.visibility = View.VISIBLE
        else binding.arrowDown.visibility = View.GONE

        if (isFanChannel) binding.layoutAskFloating.visibility = View.VISIBLE
        else binding.layoutAskFloating.visibility = View.GONE
    }

    override fun setTyping(isTyping: Boolean)
    {
        if (!isAdded) return
        // Every row is rebound once the typing flag is set.
        circleStarChatAdapter.isTyping = isTyping
        circleStarChatAdapter.notifyDataSetChanged()
    }

}
