/*
 * A zero-argument function that always returns the fragment it was built with.
 */
package com.elrivan.bstage.browser.ui.circle

class FragmentProvider(private val fragment: CircleChatFragment) : () -> CircleChatFragment {

    override fun invoke(): CircleChatFragment {
        return fragment
    }
}
