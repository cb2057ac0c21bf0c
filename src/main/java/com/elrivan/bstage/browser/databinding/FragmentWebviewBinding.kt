/*
 * View binding of layout fragment_webview (written by hand: no binding generator runs here): the
 * stage page's web view.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/**
 * Holds the web view layout's root as a FrameLayout and its WebView; getRoot is narrowed to
 * FrameLayout so callers can add views to it without a cast.
 */
class FragmentWebviewBinding private constructor(
    private val rootLayout: FrameLayout,
    val webView: WebView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootLayout

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentWebviewBinding {
            val root = inflater.inflate(R.layout.fragment_webview, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root cast means bind throws ClassCastException when given a view that is not a
         * FrameLayout, such as a parent returned by an attaching inflate.
         */
        @JvmStatic
        fun bind(view: View): FragmentWebviewBinding =
            FragmentWebviewBinding(view as FrameLayout, view.findViewById(R.id.webView))
    }
}
