/*
 * A fragment with a view binding of type B, made from the binding class (its layout [layoutId]).
 * The view is made once per view creation; onCreateView() then sets the screen up, with binding
 * ready.
 */
package com.elrivan.bstage.browser.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.viewbinding.ViewBinding

abstract class BaseBindingFragment<B : ViewBinding>(@param:LayoutRes val layoutId: Int) : BaseFragment() {
    lateinit var binding: B

    /** Sets the new view up; [binding] is ready. */
    open fun onCreateView() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BindingFactory.create(this, BaseBindingFragment::class.java, inflater, container, layoutId)
        rootView = binding.root
        onCreateView()
        return binding.root
    }
}
