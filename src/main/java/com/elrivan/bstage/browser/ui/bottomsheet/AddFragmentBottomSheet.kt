/*
 * A concrete multi-fragment sheet whose first child comes from fragmentFactory and which runs
 * caller-set actions when it expands or collapses. Re-created by the system, it has lost its
 * factory, and its children what they were given: it drops them and closes.
 */
package com.elrivan.bstage.browser.ui.bottomsheet

import android.os.Bundle
import com.elrivan.bstage.browser.ui.base.BaseBindingFragment
import com.elrivan.bstage.browser.ui.base.MultiBottomSheetDialogFragment

open class AddFragmentBottomSheet(
    expandable:Boolean = false,
    useFragmentStack:Boolean = false,
    backgroundTintColor:Int? = null,
    keepCollapsed:Boolean = false,
    val fragmentFactory: AddFragmentBottomSheet.() -> BaseBindingFragment<*>? = { null }
): MultiBottomSheetDialogFragment(expandable, useFragmentStack, backgroundTintColor, keepCollapsed = keepCollapsed) {

    var primaryAction: () -> Unit = {}
    var secondaryAction: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            childFragmentManager.beginTransaction().apply { childFragmentManager.fragments.forEach { remove(it) } }.commitNow()
            dismissAllowingStateLoss()
        }
    }

    override fun onExpanded() {
        secondaryAction.invoke()
    }

    override fun onCollapsed() {
        primaryAction.invoke()
    }
}
