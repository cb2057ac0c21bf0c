/*
 * A concrete multi-fragment sheet whose first child comes from fragmentFactory and which runs
 * caller-set actions when it expands or collapses.
 */
package com.elrivan.bstage.browser.ui.bottomsheet

import com.elrivan.bstage.browser.ui.base.BaseBindingFragment
import com.elrivan.bstage.browser.ui.base.MultiBottomSheetDialogFragment

open class AddFragmentBottomSheet(
    expandable:Boolean = false,
    useFragmentStack:Boolean = false,
    backgroundTintColor:Int? = null,
    keepCollapsed:Boolean = false,
    val fragmentFactory: AddFragmentBottomSheet.() -> BaseBindingFragment<*>?
): MultiBottomSheetDialogFragment(expandable, useFragmentStack, backgroundTintColor, keepCollapsed = keepCollapsed) {

    var primaryAction: () -> Unit = {}
    var secondaryAction: () -> Unit = {}

    override fun onExpanded() {
        secondaryAction.invoke()
    }

    override fun onCollapsed() {
        primaryAction.invoke()
    }
}
