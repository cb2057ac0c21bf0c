/*
 * Shows a message with confirm and cancel buttons on the circle alert layout. newInstance keeps
 * the three texts in the arguments and the listener in a field. onCreateView puts the message in
 * the title view and sends each button to the listener after dismissing. The default flag is
 * cancelable, so the back key or an outside touch closes it without calling either listener
 * method.
 */
package com.elrivan.bstage.browser.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elrivan.bstage.browser.databinding.DialogCircleAlertBinding

/**
 * A notice with a confirm and a cancel button (the circle alert's layout). Each button closes the dialog and tells
 * the listener: confirming opens what the notice offers (the battery saver's settings), cancelling just closes.
 */
class NormalDialog : BaseDialog() {

    interface NormalDialogListener {
        fun openBatterySettings()
        fun onCancel()
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_CONFIRM = "confirm"
        private const val ARG_CANCEL = "cancel"

        @JvmStatic
        fun newInstance(message: String, confirm: String, cancel: String, listener: NormalDialogListener) =
            NormalDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                    putString(ARG_CONFIRM, confirm)
                    putString(ARG_CANCEL, cancel)
                }
                this.listener = listener
            }
    }

    /**
     * The listener is not in the arguments, so a recreated dialog has none and BaseDialog closes
     * it. Until then the ?. calls below turn a click into a plain dismiss.
     */
    private var listener: NormalDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogCircleAlertBinding.inflate(inflater, container, false)
        binding.alertTitle.text = arguments?.getString(ARG_MESSAGE)
        binding.alertConfirm.text = arguments?.getString(ARG_CONFIRM)
        binding.alertCancel.text = arguments?.getString(ARG_CANCEL)
        binding.alertConfirm.setOnClickListener {
            dismiss()
            listener?.openBatterySettings()
        }
        binding.alertCancel.setOnClickListener {
            dismiss()
            listener?.onCancel()
        }
        return binding.root
    }
}
