/*
 * Shows at most maxItems cards from items in a RecyclerView row. Each bound row gets edge padding
 * by position, text visibility by the section's propertyType, and long-click and click listeners
 * that carry the item and position. The thumbnail aspect ratio comes from mainViewItem and is
 * applied once per view holder, when the holder is created.
 */
package com.elrivan.bstage.browser.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension.aspectRatio
import com.elrivan.bstage.browser.common.Extension.dpToPx
import com.elrivan.bstage.browser.databinding.ActivityMainCardRowBinding
import com.elrivan.bstage.browser.databinding.ActivityMainCardRowBindingImpl
import com.elrivan.bstage.browser.ui.main.model.MainItemViewItem
import com.elrivan.bstage.browser.ui.main.model.MainViewItem

import actions.ItemLongClickListener

import callbacks.CardCallback

import clicks.CardClickListener

class MainListCardAdapter(
    val mContext: AppCompatActivity,
    val lifecycleOwner: MainActivity,
    val maxItems: Int,
    val mainViewItem: MainViewItem?,
    val callback: CardCallback?,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The caller fills this list; the adapter only reads from it.
     */
    val items: ArrayList<MainItemViewItem> = arrayListOf()
    /**
     * Worked out once at construction; every DefaultViewHolder copies it into its thumbnail's
     * layout params.
     */
    val imageRatio = mainViewItem?.imageRatio.aspectRatio(true)

    /**
     * Equivalent to min(maxItems, items.size). For example, maxItems 4 with 10 items gives 4, and
     * with 2 items gives 2.
     */
    override fun getItemCount(): Int {
        return if (maxItems >= items.size) {
            items.size
        } else {
            maxItems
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
                R.layout.activity_main_card_row,
                parent,
                false) as ActivityMainCardRowBinding
        binding.setLifecycleOwner(lifecycleOwner)
        return DefaultViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as DefaultViewHolder
        val item = items[position]
        // When the list is cut off, the last visible row is maxItems - 1, not items.size - 1. With
        // maxItems 4 and 10 items, position 3 gets the wide 16dp right padding.
        if (maxItems < items.size) {
            when (position) {
                // The last-row case is checked before position 0. When only one row is shown, that
                // row gets 8dp on the left and 16dp on the right.
                maxItems - 1 -> {
                    holder.binding.card.setPadding(mContext.dpToPx(8.0),
                        0,
                        mContext.dpToPx(16.0),
                        mContext.dpToPx(10.0))
                }
                // The first row gets a wide 16dp left inset. Every row keeps 10dp of bottom
                // padding and no top padding.
                0 -> {
                    holder.binding.card.setPadding(mContext.dpToPx(16.0),
                        0,
                        mContext.dpToPx(8.0),
                        mContext.dpToPx(10.0))
                }
                else -> {
                    holder.binding.card.setPadding(mContext.dpToPx(8.0),
                        0,
                        mContext.dpToPx(8.0),
                        mContext.dpToPx(10.0))
                }
            }
        } else {
            when (position) {
                // All items fit, so the real last item gets the end padding.
                items.size - 1 -> {
                    holder.binding.card.setPadding(mContext.dpToPx(8.0),
                        0,
                        mContext.dpToPx(16.0),
                        mContext.dpToPx(10.0))
                }
                0 -> {
                    holder.binding.card.setPadding(mContext.dpToPx(16.0),
                        0,
                        mContext.dpToPx(8.0),
                        mContext.dpToPx(10.0))
                }
                else -> {
                    holder.binding.card.setPadding(mContext.dpToPx(8.0),
                        0,
                        mContext.dpToPx(8.0),
                        mContext.dpToPx(10.0))
                }
            }
        }
        (holder.binding as ActivityMainCardRowBindingImpl).apply {
            setItem(item)
        }
        // A null mainViewItem or propertyType falls into the else branch and shows both name and
        // subtitle.
        when (mainViewItem?.propertyType) {
            //Only Image
            MainViewItem.PropertyType.IMAGE -> {
                holder.binding.layoutTexts.visibility = View.GONE
            }
            //Title and image
            MainViewItem.PropertyType.TITLE_IMAGE -> {
                holder.binding.layoutTexts.visibility = View.VISIBLE
                holder.binding.textName.visibility = View.GONE
                // Setting both minLines and maxLines to 2 fixes the subtitle at exactly two lines,
                // so cards stay the same height.
                holder.binding.textSubtitle.minLines = 2
                holder.binding.textSubtitle.maxLines = 2
            }
            else -> {
                // Every branch sets all of the fields it touches, so a recycled holder keeps
                // nothing from an earlier property type.
                holder.binding.layoutTexts.visibility = View.VISIBLE
                holder.binding.textName.visibility = View.VISIBLE
                holder.binding.textSubtitle.minLines = 1
                holder.binding.textSubtitle.maxLines = 1
            }
        }
        // New listeners are made on each bind with the position as it is at bind time.
        holder.binding.card.setOnLongClickListener(ItemLongClickListener(item, position, 1, this))
        holder.binding.card.setOnClickListener(CardClickListener(this, position, item, 5))
        // Applies the new item's bindings now, rather than on the next frame, so a recycled view
        // never briefly shows stale data.
        holder.binding.executePendingBindings()
        // The fade-in is loaded again on every bind, so rows fade in each time they are rebound.
        holder.itemView.animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.anim_fade_in)
    }


    inner class DefaultViewHolder(val binding: ActivityMainCardRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Runs once per holder. It sets the dimensionRatio of the thumbnail's ConstraintLayout params to
         * imageRatio, then reassigns the params so the view lays out again.
         */
        init {
            val imgThumbnail = binding.imgThumbnail
            val params =
                imgThumbnail.layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = imageRatio
            imgThumbnail.layoutParams = params
        }
    }
}
