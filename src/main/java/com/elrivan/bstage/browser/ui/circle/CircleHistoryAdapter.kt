/*
 * The rows of a circle's history (CircleHistoryFragment), newest first: who posted (the circle's creator when the item
 * names nobody), what, and a mark when it has a recorded video. A tap on a row opens it (onAction), a tap on its
 * name or avatar goes to onMemberName / onMemberImage.
 */
package com.elrivan.bstage.browser.ui.circle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.databinding.ItemCircleHistoryBinding
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem

class CircleHistoryAdapter(
    private val activity: FragmentActivity,
    private val creator: LiveCirclesRoomDataItem.Creator,
    private val onAction: (CircleHistoryItem) -> Unit,
    private val onMemberImage: (CircleHistoryItem) -> Unit,
    private val onMemberName: (CircleHistoryItem) -> Unit
) : ListAdapter<CircleHistoryItem, CircleHistoryAdapter.ViewHolder>(DIFF) {

    class ViewHolder(val binding: ItemCircleHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemCircleHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val who = item.creator ?: creator
        holder.binding.run {
            name.text = Extension.displayName(activity, who)
            message.text = item.message.orEmpty()
            video.visibility = if (item.video?.dashPath.isNullOrEmpty()) View.GONE else View.VISIBLE
            Glide.with(activity).load(who.avatarImgPath).into(avatar)
            root.setOnClickListener { onAction(item) }
            avatar.setOnClickListener { onMemberImage(item) }
            name.setOnClickListener { onMemberName(item) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<CircleHistoryItem>() {
            override fun areItemsTheSame(oldItem: CircleHistoryItem, newItem: CircleHistoryItem) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: CircleHistoryItem, newItem: CircleHistoryItem) = oldItem == newItem
        }
    }
}
