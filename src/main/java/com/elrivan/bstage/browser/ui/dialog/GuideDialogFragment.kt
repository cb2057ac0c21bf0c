package com.elrivan.bstage.browser.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.DialogGuideBinding

/**
 * The room's first-time guide. Its button closes it and tells the screen through the listener of its kind: the
 * chat guide's (newInstance) or, in pop install mode (the live playing above the chat), popGuideListener.
 */
class GuideDialogFragment : BaseDialog() {

    companion object {
        @JvmStatic
        fun newInstance(listener: () -> Unit) = GuideDialogFragment().apply { guideListener = listener }
    }

    var guideListener: (() -> Unit)? = null
    var popGuideListener: (() -> Unit)? = null
    var isPopInstallMode = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogGuideBinding.inflate(inflater, container, false)
        binding.guideMessage.setText(if (isPopInstallMode) R.string.circle_guide_pop_message else R.string.circle_guide_message)
        binding.guideConfirm.setOnClickListener {
            dismiss()
            (if (isPopInstallMode) popGuideListener else guideListener)?.invoke()
        }
        return binding.root
    }
}
