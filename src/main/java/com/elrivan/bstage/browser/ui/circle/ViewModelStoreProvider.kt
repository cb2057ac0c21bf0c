/*
 * Returns the lazily resolved owner's viewModelStore. Reading ownerLazy.value resolves the owner
 * the first time this runs.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val ownerLazy: Lazy<ViewModelStoreOwner>) : () -> androidx.lifecycle.ViewModelStore {

    override fun invoke(): androidx.lifecycle.ViewModelStore {
        return ownerLazy.value.viewModelStore
    }
}
