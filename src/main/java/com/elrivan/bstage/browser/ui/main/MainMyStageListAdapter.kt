/*
 * Binds bookmark rows for the My Stage list, where a null entry is drawn as an "add" card. As an
 * ItemTouchHelpCallback.OnItemMoveListener, it swaps or removes entries in items and tells the
 * RecyclerView. The hasFooter flag hides the last entry from the count, picks which long-click
 * handler non-null rows get, and is passed into the row binding.
 */
package com.elrivan.bstage.browser.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension.cornerSize
import com.elrivan.bstage.browser.databinding.ActivityMainMystageRowBinding
import com.elrivan.bstage.browser.databinding.ActivityMainMystageRowBindingImpl
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.google.android.material.shape.ShapeAppearanceModel

import callbacks.ItemClickListener

import listeners.MyStageCallback

import actions.HolderLongClickListener
import actions.ItemLongClickListener

import java.util.Collections

class MainMyStageListAdapter(
    mContext: MainActivity,
    val lifecycleOwner: MainActivity,
    val callback: MyStageCallback
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelpCallback.OnItemMoveListener {

    /**
     * When true, the last element of items is not shown, rows get HolderLongClickListener, and the
     * binding's hasFooterFlag is set.
     */
    var hasFooter = false
    /**
     * Entries may be null; a null entry is drawn as the add card.
     */
    var items = arrayListOf<BookMarkViewItem?>()

    /**
     * With hasFooter and 5 items the count is 4. An empty list gives 0 whatever the flag is.
     */
    override fun getItemCount(): Int {
        return if (hasFooter && items.size > 0) {
            items.size - 1
        } else {
            items.size
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding =
            DataBindingUtil.inflate<ViewDataBinding>(
                inflater,
                R.layout.activity_main_mystage_row,
                parent,
                false) as ActivityMainMystageRowBinding
        binding.setLifecycleOwner(lifecycleOwner)
        return DefaultViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as DefaultViewHolder
        val item = items[position]
        // The add card uses a stroke background, a centred plus icon and no badge, and it
        // registers a click listener with kind 0 and no long-click listener.
        if (item == null) {
            holder.binding.cardBg.setBackgroundResource(R.drawable.mystage_add_card_stroke)
            holder.binding.thumbnail.setImageResource(R.drawable.mystage_add_card_plus)
            holder.binding.thumbnail.scaleType = ImageView.ScaleType.CENTER
            holder.binding.badge.visibility = View.GONE
            holder.binding.clickTarget.setOnClickListener(ItemClickListener(this, item, position, 0))
            holder.binding.clickTarget.setOnLongClickListener(null)
        } else {
            // These lines reset the background, scale type and foreground, which the add-card
            // branch may have changed on a recycled holder.
            holder.binding.cardBg.setBackgroundResource(R.drawable.image_stroke)
            holder.binding.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.binding.thumbnail.foreground = null
            holder.binding.clickTarget.setOnClickListener(ItemClickListener(this, item, position, 1))
            // In footer mode the long-click listener receives the holder itself; otherwise it
            // receives the position and item.
            if (hasFooter){
                holder.binding.clickTarget.setOnLongClickListener(HolderLongClickListener(8, this, holder))
            }else{
                holder.binding.clickTarget.setOnLongClickListener(ItemLongClickListener(this, position, 2, item))
            }
            (holder.binding as ActivityMainMystageRowBindingImpl).apply {
                setItem(item)
            }

            (holder.binding).apply {
                // Tells the row layout whether footer mode is on.
                hasFooterFlag = this@MainMyStageListAdapter.hasFooter
            }

            (holder.binding).apply {
                selected = true
            }

            // Applies the item and flags right away so a recycled row does not show the previous
            // bookmark.
            holder.binding.executePendingBindings()
        }
    }

    /**
     * Swaps the two entries and animates the move. Both positions must be inside items, or
     * Collections.swap throws IndexOutOfBoundsException.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemSelected() {

    }

    /**
     * Removes the entry and notifies only that position, so the rows after it shift without a full
     * rebind.
     */
    override fun onItemRemove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Runs once per holder. It clears the thumbnail's margins and gives it a ShapeAppearanceModel
     * built from builder.c(18.cornerSize()).
     */
    inner class DefaultViewHolder(val binding: ActivityMainMystageRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            val imgThumbnail = binding.thumbnail
            val thumbnailLayoutParams =
                imgThumbnail.layoutParams as FrameLayout.LayoutParams
            thumbnailLayoutParams.setMargins(0, 0, 0, 0)
            imgThumbnail.layoutParams = thumbnailLayoutParams
            val builder = ShapeAppearanceModel.Builder()
            builder.c(18.cornerSize())
            imgThumbnail.shapeAppearanceModel = builder.build()
        }
    }

}
