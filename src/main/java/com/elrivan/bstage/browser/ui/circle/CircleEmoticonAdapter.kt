/*
 * Shows emoticon items in a RecyclerView with one row layout, loads each image with Glide and
 * reports taps through onItemClick with the item and its position. The adapter only reads items,
 * which is filled from outside. Each binding uses the activity as its lifecycle owner.
 */
package com.elrivan.bstage.browser.ui.circle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.common.AesUtil
import com.elrivan.bstage.browser.databinding.ActivityCircleEmoticonRowBinding
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.ui.base.BaseActivity
import com.bumptech.glide.Glide

class CircleEmoticonAdapter constructor(
    private val activity: BaseActivity,
    private val lifecycleOwner: BaseActivity,
    private val onItemClick: ((EmoticonResponseData.Item?, Int) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        // Together with getItemId, item ids equal positions, so the item at position 3 has id 3.
        setHasStableIds(true)
    }

    /**
     * Entries may be null; the bind code reads them through safe calls, so a null entry shows an
     * empty tab index.
     */
    val items = ArrayList<EmoticonResponseData.Item?>()

    class DefaultViewHolder(val binding: ActivityCircleEmoticonRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        companion object {
            val viewType = 0
        }

    }

    override fun getItemCount() = items.size
    override fun getItemId(position: Int): Long = position.toLong()


    /**
     * Every row uses the same binding, whatever viewType is passed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        with(ActivityCircleEmoticonRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)) {
            setLifecycleOwner(this@CircleEmoticonAdapter.lifecycleOwner)
            DefaultViewHolder(this)

        }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        (holder as DefaultViewHolder).binding.run {
            emoticonLayout.setOnClickListener {
                // position is captured at bind time, so a click reports the row's position as of
                // its last bind.
                onItemClick(item, position)
            }

            // The label appears only when the decrypted constant equals "dev". Example: tabIndex 2
            // at position 5 shows "2 / 5".
            if (AesUtil.getInstance().decrypt("nJPHOUpdU8p+HF3L6X+jWw==") == "dev") indexText.also { t ->
                t.text = "${items[position]?.tabIndex ?: ""} / ${position}"
                t.visibility = View.VISIBLE
            }
            Glide.with(activity).load(items[position]?.img).into(emoticonImage)
        }



    }
}
