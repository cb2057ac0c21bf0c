/*
 * A screen with a view binding of type B, made from the binding class (its layout [layoutId]) and
 * set as the content view; initUi then sets the screen up.
 */
package com.elrivan.bstage.browser.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.viewbinding.ViewBinding

abstract class BaseBindingActivity<B : ViewBinding>(@param:LayoutRes val layoutId: Int) : BaseActivity() {
    lateinit var binding: B

    /** Sets the screen up; [binding] is the content view. */
    open fun initUi(savedInstanceState: Bundle?) {}

    final override fun onCreateBase(savedInstanceState: Bundle?) {
        binding = BindingFactory.create(this, BaseBindingActivity::class.java, layoutInflater, null, layoutId)
        setContentView(binding.root)
        initUi(savedInstanceState)
    }
}
