package com.elrivan.bstage.browser.ui.circle

import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.elrivan.bstage.browser.ui.base.BaseActivity
import circle.CircleViewModel
import circle.EmoticonTabAdapter
import circle.StickerClickListener
import circle.StickerGridAdapter
import circle.StickerScrollListener
import circle.TabClickListener
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.network.data.StickerDetailResponse
import com.elrivan.bstage.browser.network.data.StickerListResponse
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.util.SystemBarsHelper
import com.elrivan.bstage.browser.config.ConfigPrefs
import databinding.CircleActivityBinding
import com.elrivan.bstage.browser.prefs.StickerPrefs
import com.elrivan.bstage.browser.util.DisplayUtils
import world.mnetplus.talk.aos.R
import java.util.Locale

class CircleActivity : BaseActivity(), View.OnClickListener {
    private lateinit var binding: CircleActivityBinding
    private lateinit var emoticonTabAdapter: EmoticonTabAdapter
    private val pendingMessages = ArrayList<CircleEmoticonTabAdapter.TabItem>()
    private var stickerList: StickerListResponse? = null
    private var isEmoticonOpen = false
    private var selectedEmoticon: EmoticonResponseData.Item? = null

    fun setEmoticonVisible(isHide: Boolean, isPanel: Boolean) {
        val p = binding.emoticonPanel.layoutParams as ConstraintLayout.LayoutParams
        // The panel is sized to the keyboard height so swapping between keyboard and panel keeps
        // the layout stable.
        p.height =  getKeyboardHeight(this)

        binding.emoticonPanel.layoutParams = p

        // isPanel selects GONE, otherwise INVISIBLE, which keeps the panel's keyboard-sized height
        // in the layout.
        binding.emoticonPanel.visibility = if (isPanel) View.GONE else View.INVISIBLE
        binding.btnEmoticon.setImageResource(R.drawable.ic_circle_chat_emoticon)

        if (isHide) {
            binding.emoticonContainer.visibility = View.GONE
            viewModel.emoticonPanelVisible.h(false)
        }
    }

    fun hideSystemBars(isHideStatus: Boolean) {
        // WindowInsetsController exists only from API 30; older versions fall back to the
        // deprecated system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                if (isHideStatus) {
                    it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    SystemBarsHelper.configureInsetsController(it)
                }
                else it.hide(WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    fun resetPreview() {
        selectedEmoticon = null
        binding.imgEmoticonPreview.setImageDrawable(null)
        binding.layoutEmoticonPreview.visibility = View.GONE
        // The send button stays visible only while the message field holds text.
        binding.btnSend.visibility = if (binding.edtMessage.text.toString().isNotEmpty()) View.VISIBLE else View.GONE
    }

    fun loadStickers(isRequestSticker: Boolean) {
        // Both a missing response and one with no items take this branch; the grid and tabs are
        // built only when at least one sticker set exists.
        if (stickerList == null || stickerList?.items.orEmpty().isEmpty()) {
            if (isRequestSticker) {
                // The user's language from the stage info is preferred; otherwise the part of the
                // saved language tag before the first "-" is used, e.g. "en-US" gives "en".
                viewModel.loadStickerList(currentBookmark, currentStageInfo?.user?.language ?: run {
                    val lan = ConfigPrefs.getLanguageTag("languageTag").split("-")
                    // split always returns at least one element, so lan[0] is what gets used here.
                    if (lan.isNotEmpty()) lan[0] else Locale.getDefault().language
                })
            } else {
                binding.txtStickerEmpty.visibility = View.VISIBLE
                stickerList?.let {
                    if (it.showStore) {
                        binding.btnStickerStore.visibility = View.VISIBLE
                        binding.rvEmoticonTab.setPadding(
                            (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0,
                            (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0)
                    } else {
                        // With no sticker store to offer, the emoticon controls are hidden and any
                        // open panel is closed through the back handler.
                        isEmoticonOpen = true
                        binding.btnEmoticon.visibility = View.INVISIBLE
                        binding.emoticonButtonLayout.visibility = View.INVISIBLE
                        binding.btnStickerStore.visibility = View.GONE
                        binding.rvEmoticonTab.setPadding(
                            (resources.displayMetrics.density * 16.0 + 0.5).toInt(), 0,
                            (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0)
                        if (isPanelVisible()) {
                            onBackPressed()
                        }
                    }
                } ?: run {
                    isEmoticonOpen = true
                    binding.btnEmoticon.visibility = View.INVISIBLE
                    binding.emoticonButtonLayout.visibility = View.INVISIBLE
                    binding.btnStickerStore.visibility = View.GONE
                    binding.rvEmoticonTab.setPadding(
                        (resources.displayMetrics.density * 16.0 + 0.5).toInt(), 0,
                        (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0)
                }
            }
        } else {
            binding.btnEmoticon.visibility = View.VISIBLE
            binding.emoticonButtonLayout.visibility = View.VISIBLE

            // Hidden-sticker entries from a previous build are dropped before the list is rebuilt.
            pendingMessages.clear()

            // Tablets show eight sticker columns per row and phones four; the same span drives tab
            // clicks, scrolling and row padding.
            val span = if (DisplayUtils.isTabletDevice(this@CircleActivity)) 8 else 4
            val layoutManager = GridLayoutManager(this@CircleActivity, span)
            val horizontalLayoutManager = LinearLayoutManager(this@CircleActivity, LinearLayoutManager.HORIZONTAL, false)

            val adapter = StickerGridAdapter(this@CircleActivity, this@CircleActivity, StickerClickListener(this@CircleActivity))
            emoticonTabAdapter = EmoticonTabAdapter(this@CircleActivity,
                this@CircleActivity,
                TabClickListener(this@CircleActivity, span))

            stickerList?.let {
                if (it.showStore) {
                    binding.btnStickerStore.visibility = View.VISIBLE
                    binding.rvEmoticonTab.setPadding(DisplayUtils.dpToPx(this, 4.0), 0, DisplayUtils.dpToPx(this, 4.0), 0)
                } else {
                    binding.btnStickerStore.visibility = View.GONE
                    binding.rvEmoticonTab.setPadding(DisplayUtils.dpToPx(this, 16.0), 0, DisplayUtils.dpToPx(this, 4.0), 0)
                }
            }

            stickerList?.items?.let { stickerFullList ->
                val originalStickerOrderString = StickerPrefs.getStickerOrder(this, currentBookmark.stageId ?: "",  currentStageInfo?.user?.id ?: "")
                val originalStickerOrder = if (originalStickerOrderString.isEmpty()) null else originalStickerOrderString.split("|")

                val hiddenStickersString = StickerPrefs.getHiddenStickers(this, currentBookmark.stageId ?: "",  currentStageInfo?.user?.id ?: "")
                val hiddenStickers = if (hiddenStickersString.isEmpty()) null else hiddenStickersString.split("|")

                // Stickers missing from the saved order get negative sort values so they come first
                var sort = 0
                for (index in stickerFullList.indices.reversed()) {
                    val item = stickerFullList[index]
                    if (originalStickerOrder != null && originalStickerOrder.contains(item.stickerId)) {
                        // The saved order is the split of a "|"-joined string, so a sticker's
                        // position in it becomes its sort key; with duplicate ids indexOf returns
                        // the first position.
                        item.sort = originalStickerOrder.indexOf(item.stickerId)
                    } else {
                        sort--
                        item.sort = sort
                    }

                    // A sticker is hidden only when its id appears in the saved hidden list; an
                    // empty saved string yields null and so hides nothing.
                    item.hidden = hiddenStickers != null && hiddenStickers.contains(item.stickerId)
                }

                sort = 0
                var tabIndex = 0
                // Within this loop, sort counts grid cells already added, including filler cells,
                // so each tab records the cell index where its stickers begin.
                stickerFullList.sortedWith(compareBy<StickerDetailResponse> { it.sort }).forEach { sticker ->
                    if (sticker.hidden) {
                        // Hidden stickers are held in pendingMessages rather than shown as tabs;
                        // they take the current tabIndex without advancing it, so the next visible
                        // tab gets the same index.
                        pendingMessages.add(
                            CircleEmoticonTabAdapter.TabItem(
                            sticker.stickerId,
                            sticker.name,
                            tabIndex,
                            sticker.tabImage,
                            sort,
                            tabIndex == 0
                        ))
                        return@forEach
                    }
                    // Stickers whose item list is null or empty get no tab and no grid cells, and
                    // do not advance tabIndex.
                    sticker.items?.let { item ->
                        if (item.isNotEmpty()) {
                            emoticonTabAdapter.tabItems.add(
                                CircleEmoticonTabAdapter.TabItem(
                                    sticker.stickerId,
                                    sticker.name,
                                    tabIndex,
                                    sticker.tabImage,
                                    sort,
                                    tabIndex == 0
                                )
                            )

                            item.forEach {
                                // When no animated image is given, the static image path is used
                                // for both.
                                adapter.stickerItems.add(EmoticonResponseData.Item(it.stickerItemId, sticker.stickerId, it.imagePath, it.aniImagePath ?: it.imagePath, tabIndex))
                            }
                            sort += item.size
                            tabIndex++

                            // Fill the last grid row of this tab with empty cells
                            if ((item.size % span) != 0) {
                                val noStickerItemToAdd = span - (item.size % span)
                                for (i in 0 until noStickerItemToAdd) {
                                    adapter.stickerItems.add(null)
                                    sort += 1
                                }
                            }
                        }
                    }
                }
            }

            // The empty message is based on the count before the trailing null entry is appended,
            // so that entry never counts as a tab.
            binding.txtStickerEmpty.visibility = if (emoticonTabAdapter.tabItems.size > 0) View.GONE else View.VISIBLE
            emoticonTabAdapter.tabItems.add(null)

            binding.stickerScrollView.scrollTo(0, 0)
            binding.stickerScrollView.setOnScrollChangeListener(StickerScrollListener(span, adapter, this@CircleActivity, horizontalLayoutManager))
            binding.rvEmoticonTab.apply {
                // supportsChangeAnimations is turned off so item change updates in the tab strip
                // do not run a change animation.
                setHasFixedSize(true)
                (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
                this.layoutManager = horizontalLayoutManager
                this.adapter = emoticonTabAdapter
            }
            binding.rvSticker.apply {
                setHasFixedSize(true)
                this.layoutManager = layoutManager
                this.adapter = adapter
            }
        }
    }

    companion object {
        var currentStageInfo: WebStageInfo? = null
        lateinit var currentBookmark: BookMarkViewItem
    }
}
