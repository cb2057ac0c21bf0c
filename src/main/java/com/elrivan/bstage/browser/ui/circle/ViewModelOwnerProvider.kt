/*
 * Returns the provider's fragment as a ViewModelStoreOwner, calling the provider each time it is
 * invoked.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerProvider(private val fragmentProvider: FragmentProvider) : () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        return fragmentProvider.invoke()
    }
}
