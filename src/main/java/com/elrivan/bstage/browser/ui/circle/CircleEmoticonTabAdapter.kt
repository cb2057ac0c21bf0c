package com.elrivan.bstage.browser.ui.circle

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.ActivityCircleEmoticonTabRowBinding

/**
 * The sticker sets' tab strip of the emoticon panel: one tab per set with its image, the selected one
 * highlighted. A click selects the tab and hands it with its position to onTabClick (the screen scrolls the grid
 * to the set's first cell, TabItem.sort). The trailing null item is an empty cell; the sticker store's "+" is the
 * panel's own (btnStickerStore), shown as the sticker list's showStore says.
 */
class CircleEmoticonTabAdapter(
    private val context: Context,
    private val activity: CircleActivity,
    private val onTabClick: (TabItem, Int) -> Unit
) : RecyclerView.Adapter<CircleEmoticonTabAdapter.TabViewHolder>() {

    /** A sticker set's tab: index is its order among the tabs, sort the grid cell where its stickers begin. */
    data class TabItem(
        val stickerId: String,
        val name: String,
        val index: Int,
        val tabImage: String,
        val sort: Int,
        var selected: Boolean
    )

    val tabItems: MutableList<TabItem?> = ArrayList()

    class TabViewHolder(val binding: ActivityCircleEmoticonTabRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount() = tabItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TabViewHolder(ActivityCircleEmoticonTabRowBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val item = tabItems[position]
        holder.binding.run {
            tabImage.visibility = if (item == null) View.GONE else View.VISIBLE
            if (item == null) {
                tabLayout.background = null
                tabLayout.setOnClickListener(null)
                Glide.with(context).clear(tabImage)
                return
            }
            if (item.selected) tabLayout.setBackgroundResource(R.drawable.circle_emoticon_tab_selected) else tabLayout.background = null
            tabLayout.contentDescription = item.name
            Glide.with(context).load(item.tabImage).into(tabImage)
            tabLayout.setOnClickListener {
                val clicked = holder.bindingAdapterPosition
                if (clicked == RecyclerView.NO_POSITION) return@setOnClickListener
                tabItems.forEachIndexed { index, tab ->
                    if (tab != null && tab.selected != (index == clicked)) {
                        tab.selected = index == clicked
                        notifyItemChanged(index)
                    }
                }
                onTabClick(item, clicked)
            }
        }
    }
}
