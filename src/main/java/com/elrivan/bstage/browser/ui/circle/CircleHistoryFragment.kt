/*
 * Shows a circle's chat history in a reversed, paged RecyclerView and loads older pages as the
 * user scrolls to the top. onCreateView builds the adapter and routes its clicks to the nullable
 * historyListener and dataObserver. It then attaches the scroll listener, observes the view
 * model's LiveData and requests the first page. loadCircleHistory sets isLoading and asks
 * CircleViewModel for a page, and the loadMoreHistory observer clears the flag and stores
 * isLastPage and the next cursor. Event-bus handlers toggle the translate spinner and refresh
 * rows, and liveCircleItem must be assigned before the view is created.
 */
package com.elrivan.bstage.browser.ui.circle

import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.common.GlobalConfig
import com.elrivan.bstage.browser.databinding.FragmentCircleHistoryBinding
import com.elrivan.bstage.browser.eventbus.EventBusAction
import com.elrivan.bstage.browser.logging.DebugLog
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.ui.base.BaseBindingFragment
import com.elrivan.bstage.browser.ui.circle.callback.AdapterActionCallback
import com.elrivan.bstage.browser.ui.circle.listener.FloatingClickListener
import com.elrivan.bstage.browser.ui.circle.utils.HistoryRecyclerDataObserver
import com.bumptech.glide.Glide
import com.google.common.eventbus.Subscribe

class CircleHistoryFragment : BaseBindingFragment<FragmentCircleHistoryBinding>(R.layout.fragment_circle_history) {
    /**
     * Blocks overlapping page requests: loadCircleHistory sets it, and only the loadMoreHistory
     * observer clears it.
     */
    var isLoading: Boolean = false
    var isLastPage: Boolean = false
    /**
     * Page token taken from the last result, where null asks for the first page.
     */
    var cursor: String? = null
    var historyListener: FloatingClickListener? = null
    var dataObserver: AdapterActionCallback? = null

    private var isRefreshing = false

    @Subscribe
    private fun onEventBusImageDownloadAction(event: EventBusAction.ImageDownLoadStatus) {
        // Event-bus callbacks can arrive while the fragment is detached, so it returns early
        // before anything could touch the view.
        if (!this.isAdded) return

        when (event.status) {
            EventBusAction.ImageDownLoadStatus.Status.FAIL -> {}
            else -> {}
        }
    }

    @Subscribe
    private fun onEventBusTranslateDownloadAction(event: EventBusAction.TranslateDownLoadStatus) {
        // Same guard, since the handler below writes to binding views.
        if (!isAdded) {
            return
        }

        // A LOADING status swaps the translate button for the spinner, and any other status brings
        // the button back.
        if (event.status == EventBusAction.ImageDownLoadStatus.Status.LOADING) {
            binding.translateProgress.visibility = View.VISIBLE
            binding.translateButton.visibility = View.GONE
        } else {
            binding.translateProgress.visibility = View.GONE
            binding.translateButton.visibility = View.VISIBLE
        }

        DebugLog.d("onEventBusTranslateDownloadAction ", CircleHistoryFragment::class.java.name, "> ", event.status.name, Extension)

        // Only a successful result redraws every row, so translated text shows in items that are
        // already bound.
        if (EventBusAction.ImageDownLoadStatus.Status.SUCCESS == event.status) {
            historyAdapter.notifyDataSetChanged()
        }
    }


    /**
     * Does not check isLoading or isLastPage itself, so the scroll listener checks them before
     * calling.
     */
    fun loadCircleHistory(circleId:String, cursor: String?) {
        isLoading = true
        viewModel.getCircleHistoryItems(CircleActivity.currentBookmark, circleId, cursor)
    }

    lateinit var historyAdapter: CircleHistoryAdapter

    val viewModel: CircleViewModel by viewModels()

    /**
     * Must be assigned before onCreateView runs, otherwise reading creator below throws
     * UninitializedPropertyAccessException.
     */
    lateinit var liveCircleItem: LiveCirclesRoomDataItem

    override fun onCreateView() {
        val activity = requireActivity()

        // Each lambda forwards to a nullable listener, so clicks are dropped while no listener is
        // attached.
        historyAdapter = CircleHistoryAdapter(
            activity,
            liveCircleItem.creator,
            { dataObserver?.invoke(it) },
            { historyListener?.onMemberImageClicked(it) },
            { historyListener?.onMemberNameClicked(it) }
        )

        binding.list.layoutManager = LinearLayoutManager(requireContext()).apply {
            reverseLayout = true
            stackFromEnd = true
        }

        binding.list.apply {
            adapter = historyAdapter
            itemAnimator = null
        }

        historyAdapter.registerAdapterDataObserver(
            HistoryRecyclerDataObserver(binding.list, historyAdapter)
        )

        // Loads the next page once the list can no longer scroll up.
        binding.list.addOnScrollListener(
            object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // canScrollVertically(-1) is false only at the top edge, where older history
                    // is fetched; e.g. with isLoading true nothing is requested, and an empty list
                    // waits for the first-page request made at the end of onCreateView.
                    if (!recyclerView.canScrollVertically(-1)) {
                        if (!isLastPage && !isLoading) {
                            val models = historyAdapter.currentList
                            if (models.isNotEmpty()) {
                                loadCircleHistory(liveCircleItem.id, cursor)
                            }
                        }
                    }
                }
            }
        )

        binding.run {
            nickName.text = Extension.displayName(requireContext(), liveCircleItem.creator)
            userNameTagE.text = Extension.displayName(requireContext(), liveCircleItem.creator)

            Glide.with(this@CircleHistoryFragment).load(liveCircleItem.creator.avatarImgPath).into(binding.profile)
            shareButton.setOnClickListener {
                historyListener?.onShareClicked()
            }

            translateButton.setOnClickListener {
                historyListener?.onTranslateHistoryListGoogleClicked()
            }
        }

        viewModel.loadMoreHistory.observe(viewLifecycleOwner) { result ->
            isLoading = false
            // A missing last flag counts as false, so paging continues; the cursor is replaced
            // even when model is null, which resets it to null.
            isLastPage = result.last ?: false

            cursor = result.model?.cursor
            // The page's items, older than those shown, go after them (above, in the reversed list).
            historyAdapter.submitList(historyAdapter.currentList + result.model?.items.orEmpty())
        }


        viewModel.autoTranslateEnable.observe(viewLifecycleOwner) {
            historyListener?.onTranslateButtonClicked(it.isNotEmpty())
        }

        viewModel.otherTranslateEnable.observe(viewLifecycleOwner) { result ->
            historyListener?.onTranslateHistoryListClicked(result.isNotEmpty())

            historyAdapter.notifyDataSetChanged()
        }

        // Resets paging state each time the view is built, so a recreated view starts again from
        // the first page.
        isLoading = false
        isLastPage = false
        cursor = null

        loadCircleHistory(liveCircleItem.id, cursor)
        updateFavoriteIcon()

        // Lets the subscribers above receive the download and translation status events, as the sibling
        // fragments do; unregistered with the view.
        EventBusAction.getInstance().register(this)
    }

    override fun onDestroyView() {
        try {
            EventBusAction.getInstance().unregister(this)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
        super.onDestroyView()
    }


    fun updateFavoriteIcon() {
        val context = requireContext()
        val favorite = GlobalConfig.Prefs.isFavorite(context)
        // Star users keep the button's existing image and tint, and other users get the follow
        // icon matching the saved favorite preference.
        if (CircleActivity.userType != 1) {
            binding.translateButton.imageTintList = null
            if (favorite) {
                binding.translateButton.setImageResource(R.drawable.circle_follow_view_button_active)
            }
            else {
                binding.translateButton.setImageResource(R.drawable.circle_follow_view_button_nomal)
            }

        }
    }

}
