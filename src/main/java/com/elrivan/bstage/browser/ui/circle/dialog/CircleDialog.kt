/*
 * The circle part's dialog: a text with an optional title and detail, and a confirm button with (unless it is a
 * notice) a cancel button. Built on a new instance with create or newInstance, then shown; confirming closes it and
 * runs the callback. keepOpen makes back and outside touches leave it open. The callback lives in a field, which a
 * recreated fragment does not get back, so a dialog restored from saved state closes itself.
 */
package com.elrivan.bstage.browser.ui.circle.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.elrivan.bstage.browser.databinding.DialogCircleBinding

class CircleDialog : DialogFragment() {

    var keepOpen = false

    private var onConfirm: (() -> Unit)? = null

    /** [content], under [title] when given and over [subContent] when given; [isNotice] leaves only the confirm button. */
    fun create(content: String, title: String?, subContent: String?, isNotice: Boolean, onConfirm: () -> Unit): CircleDialog {
        arguments = bundleOf(ARG_TITLE to title, ARG_CONTENT to content, ARG_SUB_CONTENT to subContent, ARG_NOTICE to isNotice)
        this.onConfirm = onConfirm
        return this
    }

    /** [message] under [title]. */
    fun newInstance(title: String, message: String, isNotice: Boolean, onConfirm: () -> Unit): CircleDialog =
        create(message, title, null, isNotice, onConfirm)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isCancelable = !keepOpen
        val binding = DialogCircleBinding.inflate(inflater, container, false)
        val args = arguments ?: Bundle()
        fill(binding.dialogTitle, args.getString(ARG_TITLE))
        fill(binding.dialogContent, args.getString(ARG_CONTENT))
        fill(binding.dialogSubContent, args.getString(ARG_SUB_CONTENT))
        binding.dialogCancel.visibility = if (args.getBoolean(ARG_NOTICE)) View.GONE else View.VISIBLE
        binding.dialogCancel.setOnClickListener { dismiss() }
        binding.dialogConfirm.setOnClickListener {
            dismiss()
            onConfirm?.invoke()
        }
        return binding.root
    }

    private fun fill(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_CONTENT = "content"
        private const val ARG_SUB_CONTENT = "subContent"
        private const val ARG_NOTICE = "notice"
    }
}
