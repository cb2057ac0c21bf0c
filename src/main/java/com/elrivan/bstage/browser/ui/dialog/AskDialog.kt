package com.elrivan.bstage.browser.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.DialogAskBinding

/**
 * The room's Ask Anything notice: its message (a default one when null), a close button when asked for, at least
 * minHeightDp tall. However it closes, onDismiss runs.
 */
class AskDialog(
    cancelable: Boolean = true,
    fullScreen: Boolean = false,
    private val message: String? = null,
    private val showCloseButton: Boolean = false,
    private val onDismiss: () -> Unit = {},
    private val minHeightDp: Int = 0
) : BaseDialog(cancelable, fullScreen) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogAskBinding.inflate(inflater, container, false)
        binding.askMessage.text = message ?: getString(R.string.circle_ask_message)
        binding.askClose.visibility = if (showCloseButton) View.VISIBLE else View.GONE
        binding.askClose.setOnClickListener { dismiss() }
        binding.root.minimumHeight = (minHeightDp * resources.displayMetrics.density + 0.5f).toInt()
        return binding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }
}
