/*
 * Supplies creation extras for building a ViewModel. It returns the owner's default extras when
 * the owner implements HasDefaultViewModelProviderFactory, and CreationExtras.Empty otherwise. The
 * lazy owner is read on each call.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner

class CreationExtrasProvider(private val ownerLazy: Lazy<ViewModelStoreOwner>) : () -> androidx.lifecycle.viewmodel.CreationExtras {

    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        val owner = ownerLazy.value
        return (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: androidx.lifecycle.viewmodel.CreationExtras.Empty
    }
}
