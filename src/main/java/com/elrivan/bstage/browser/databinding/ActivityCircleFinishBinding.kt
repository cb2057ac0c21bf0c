/*
 * Holds the finish screen's views, each found once by id under the inflated root: the title, the
 * message, the created and finished times, the participant count and the close button. The
 * companion inflates the layout detached, adds it to the given parent only when asked, and hands
 * it to bind, which also works on a view inflated elsewhere.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.activity_circle_finish` (CircleFinishActivity). */
class ActivityCircleFinishBinding private constructor(
    private val rootView: View,
    val finishTitle: TextView,
    val finishMessage: TextView,
    val finishCreatedTime: TextView,
    val finishFinishedTime: TextView,
    val finishParticipants: TextView,
    val finishClose: Button
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityCircleFinishBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityCircleFinishBinding {
            val root = inflater.inflate(R.layout.activity_circle_finish, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The arguments follow the constructor's order. Five of them are TextViews, so swapping
         * two lookups would still compile but show each value in the wrong field.
         */
        @JvmStatic
        fun bind(root: View): ActivityCircleFinishBinding =
            ActivityCircleFinishBinding(
                root,
                root.findViewById(R.id.finishTitle),
                root.findViewById(R.id.finishMessage),
                root.findViewById(R.id.finishCreatedTime),
                root.findViewById(R.id.finishFinishedTime),
                root.findViewById(R.id.finishParticipants),
                root.findViewById(R.id.finishClose)
            )
    }
}
