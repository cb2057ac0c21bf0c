/*
 * Inflates the circle history fragment's layout and, in the same call, looks up its list, name
 * texts, profile image, share and translate buttons and translate progress bar. There is no
 * separate bind, so a binding only comes from a fresh inflation.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** The views of `fragment_circle_history`, a circle's history (written by hand: no binding generator runs here). */
class FragmentCircleHistoryBinding private constructor(
    private val rootView: View,
    val list: RecyclerView,
    val nickName: TextView,
    val userNameTagE: TextView,
    val profile: ImageView,
    val shareButton: View,
    val translateButton: ImageView,
    val translateProgress: ProgressBar
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCircleHistoryBinding {
            // attachToParent goes straight to the inflater: when true and parent is non-null,
            // inflate returns parent, not the layout's root, so rootView is parent and the lookups
            // search all of parent.
            val root = inflater.inflate(R.layout.fragment_circle_history, parent, attachToParent)
            return FragmentCircleHistoryBinding(
                root, root.findViewById(R.id.list), root.findViewById(R.id.nick_name), root.findViewById(R.id.user_name_tag_e),
                root.findViewById(R.id.profile), root.findViewById(R.id.share_button), root.findViewById(R.id.translate_button),
                root.findViewById(R.id.translate_progress)
            )
        }
    }
}
