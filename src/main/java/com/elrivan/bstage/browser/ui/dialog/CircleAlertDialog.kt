/*
 * Builds a question dialog with two buttons. newInstance keeps the three texts and the cancel flag
 * in the fragment's arguments and the confirm action in a plain field. onCreate applies the flag,
 * and onCreateView fills the alert layout, applies any colours and wires both buttons. Only what
 * is in the arguments outlives a recreated fragment.
 */
package com.elrivan.bstage.browser.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elrivan.bstage.browser.databinding.DialogCircleAlertBinding

/**
 * A question with a cancel and a confirm button; confirming closes the dialog and runs onConfirm. The buttons'
 * text colours can be set as "#RRGGBB" strings before it is shown (a malformed one keeps the default colour).
 */
class CircleAlertDialog : BaseDialog() {

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_CONFIRM = "confirm"
        private const val ARG_CANCEL = "cancel"
        private const val ARG_CANCELABLE = "cancelable"

        /**
         * The texts and the flag go in the arguments so they outlast recreation, but onConfirm
         * cannot; BaseDialog closes a dialog restored from saved state instead.
         */
        @JvmStatic
        fun newInstance(title: String, confirm: String, cancel: String, cancelable: Boolean, onConfirm: () -> Unit) =
            CircleAlertDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_CONFIRM, confirm)
                    putString(ARG_CANCEL, cancel)
                    putBoolean(ARG_CANCELABLE, cancelable)
                }
                this.onConfirm = onConfirm
            }
    }

    /**
     * These are read once, in onCreateView, so a colour set after the view exists changes nothing
     * shown.
     */
    var confirmTextColor: String? = null
    var cancelTextColor: String? = null

    private var onConfirm: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after BaseDialog's onCreate, which sets isCancelable from its constructor
        // default (true), so this argument wins. Without arguments the dialog stays cancelable.
        isCancelable = arguments?.getBoolean(ARG_CANCELABLE, true) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogCircleAlertBinding.inflate(inflater, container, false)
        binding.alertTitle.text = arguments?.getString(ARG_TITLE)
        binding.alertConfirm.text = arguments?.getString(ARG_CONFIRM)
        binding.alertCancel.text = arguments?.getString(ARG_CANCEL)
        applyColor(binding.alertConfirm, confirmTextColor)
        applyColor(binding.alertCancel, cancelTextColor)
        binding.alertCancel.setOnClickListener { dismiss() }
        binding.alertConfirm.setOnClickListener {
            // The dialog is dismissed before the action runs, so an action that opens another
            // dialog or screen starts with this one already closing.
            dismiss()
            onConfirm?.invoke()
        }
        return binding.root
    }

    private fun applyColor(view: TextView, color: String?) {
        if (color.isNullOrEmpty()) return
        try {
            view.setTextColor(Color.parseColor(color))
        } catch (e: IllegalArgumentException) {
        }
    }
}
