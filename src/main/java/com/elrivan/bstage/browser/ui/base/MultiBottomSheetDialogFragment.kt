/*
 * Hosts a stack of child fragments inside one bottom sheet and recolors the sheet's background and
 * icon to match the child on top. pushFragment shows a new child through replaceFragment, records
 * its color pair in colorHistory and applies it. popFragment undoes one step and reapplies the
 * previous pair. With useFragmentStack, children are replaced and tracked in fragmentStack;
 * otherwise they are added on the child back stack. onCreateView must run first, because it sets
 * dataBinding and pushes the first child.
 */
package com.elrivan.bstage.browser.ui.base

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.databinding.BottomSheetMultiBinding
import com.elrivan.bstage.browser.ui.bottomsheet.AddFragmentBottomSheet
import com.elrivan.bstage.browser.ui.bottomsheet.ExpandBottomSheet
import java.util.Stack

abstract class MultiBottomSheetDialogFragment(
    expandable:Boolean = false,
    val useFragmentStack:Boolean = false,
    var backgroundTintColor:Int? = null,
    var iconTintColor:Int? = null,
    val keepCollapsed:Boolean = false,
    val contentTopBias:Int = -1,
    val adjustForLandscape:Boolean = false): ExpandBottomSheet(expandable) {

    lateinit var dataBinding: BottomSheetMultiBinding

    protected var currentFragment: Fragment? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val colorHistory = arrayListOf<Pair<Int?,Int>>()

    /**
     * Pushes the first child with backgroundTintColor as its primary color. onCreateView fills
     * that field with the primary color resource before calling this, so the value is non-null by
     * then. A null fragment pushes nothing.
     */
    private val fragmentInitializer: (BaseBindingFragment<*>?)->Unit = { fragment ->
        fragment?.let {
            pushFragment(it, backgroundTintColor)
        }
    }

    open fun pushFragment(newFragment:BaseBindingFragment<*>, primaryColor:Int? = ContextCompat.getColor(requireActivity(), R.color.primary_color)) {
        val secondaryColor = ContextCompat.getColor(requireActivity(), R.color.secondary_color)

        // Only the outgoing fragment is saved. The very first push, with currentFragment still
        // null, therefore leaves the stack empty, and a back press on that first child is not
        // consumed.
        if(useFragmentStack) {
            currentFragment?.let { fragmentStack.push(it) }
        }

        replaceFragment(newFragment)
        // Each push adds exactly one pair, so popFragment can restore the previous look by
        // dropping the last pair.
        colorHistory.add(Pair(primaryColor, secondaryColor))
        applyTints(primaryColor, secondaryColor)
        currentFragment = newFragment
    }

    open fun popFragment() {
        // Both branches return early when there is nothing to pop. In that case colorHistory and
        // the tints stay unchanged.
        if(useFragmentStack) {
            if (fragmentStack.size > 0) {
                currentFragment = fragmentStack.pop()
                currentFragment?.let {
                    replaceFragment(it)
                }
            } else {
                return
            }
        } else {
            if(!childFragmentManager.popBackStackImmediate()) {
                return
            }
        }

        // Example: after pushes with colors A and then B, the history is [A, B]. Popping drops B
        // and reapplies A. If only one pair is left, it is removed and no tint changes.
        if(colorHistory.size > 0) {
            colorHistory.removeAt(colorHistory.lastIndex)
            colorHistory.lastOrNull()?.let {
                applyTints(it.first, it.second)
            }
        }
    }

    protected val fragmentStack: Stack<Fragment> = Stack<Fragment>()

    /**
     * In stack mode the new child replaces whatever is in viewGroup and is tagged with its class
     * name. Otherwise it is added on top of earlier children, and each add becomes a separate back
     * stack entry named addFragment, of which popFragment pops the top one.
     */
    protected fun replaceFragment(fragment: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        if(useFragmentStack) {
            transaction.replace(R.id.viewGroup, fragment, fragment.javaClass.name)
        } else {
            transaction.add(R.id.viewGroup, fragment, "add")
            transaction.addToBackStack("addFragment")
        }
        transaction.commit()
    }

    /**
     * A null color leaves that view's current tint unchanged. The single-state list applies the
     * color while the view is enabled.
     */
    fun applyTints(primaryColor: Int?, secondaryColor: Int?) {
        primaryColor?.let {
            dataBinding.clInner.backgroundTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(it)
            )
        }
        secondaryColor?.let {
            dataBinding.ivIcon.imageTintList =  ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(it)
            )
        }
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        dataBinding =
            BottomSheetMultiBinding.inflate(inflater, container, false)
        val root = dataBinding.root

        // Constructor-given tints are applied before the defaults are filled in below. The first
        // push then overwrites the icon tint with the secondary color resource.
        backgroundTintColor?.let {
            dataBinding.clInner.backgroundTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(it)
            )
        }

        iconTintColor?.let {
            dataBinding.ivIcon.imageTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(it)
            )
        }

        if (backgroundTintColor == null) {
            backgroundTintColor = ContextCompat.getColor(requireActivity(), R.color.primary_color)
        }

        if (iconTintColor == null) {
            iconTintColor = ContextCompat.getColor(requireActivity(), R.color.secondary_color)
        }

        // The first fragment is built by the sheet's own factory
        val sheet = this as AddFragmentBottomSheet
        // The factory runs with the sheet as its receiver. Only an AddFragmentBottomSheet gets
        // past the cast above.
        fragmentInitializer.invoke(sheet.fragmentFactory.invoke(sheet))

        return root
    }

    final override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(fullScreen) {
            // Full-screen sheets stretch all four nested containers to MATCH_PARENT. Reassigning
            // layoutParams makes each view request a new layout.
            val rootLayoutParams = dataBinding.layoutRoot.layoutParams
            rootLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            dataBinding.layoutRoot.layoutParams = rootLayoutParams

            val innerLayoutParams = dataBinding.clInner.layoutParams
            innerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            dataBinding.clInner.layoutParams = innerLayoutParams

            val parentLayoutParams = dataBinding.clParent.layoutParams
            parentLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            dataBinding.clParent.layoutParams = parentLayoutParams

            val contentLayoutParams = dataBinding.llContent.layoutParams
            contentLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            dataBinding.llContent.layoutParams = contentLayoutParams
        } else {
            // Only a positive contentTopBias is applied; the default of -1 leaves the content
            // layout untouched.
            if(contentTopBias > 0) {
                val contentContainerLayoutParams = dataBinding.llContent.layoutParams
                (contentContainerLayoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxHeight = contentTopBias
                dataBinding.llContent.layoutParams = contentContainerLayoutParams
            }
        }
        // Any orientation other than portrait takes this branch.
        if(adjustForLandscape && resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            val innerLayoutParams = dataBinding.clInner.layoutParams
            (innerLayoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxWidth = resources.getDimensionPixelSize(R.dimen.dimen_1000)
            dataBinding.clInner.layoutParams = innerLayoutParams
        }

    }

    /**
     * Returns false when a child was popped, which consumes the back press, and true when there is
     * nothing to pop. In add mode the first child is itself on the back stack, so the first back
     * press pops it instead of returning true.
     */
    final override fun onBackPressed():Boolean {
        if(useFragmentStack) {
            Extension.log("backPress useFragmentStack -${fragmentStack.size}")
            if (fragmentStack.size > 0) {
                popFragment()
                return false
            }
        } else {
            val count = childFragmentManager.backStackEntryCount
            Extension.log("backPress-${count}")
            if(count > 0) {
                popFragment()
                return false
            }
        }

        return true
    }
}
