/*
 * A screen with a view binding of type B, made from the binding class (its layout [layoutId]) and
 * set as the content view; initUi then sets the screen up. A full-screen player hides the system bars while it shows.
 */
package com.elrivan.bstage.browser.ui.base

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.common.Extension

abstract class BaseBindingActivity<B : ViewBinding>(@param:LayoutRes val layoutId: Int) : BaseActivity() {
    lateinit var binding: B

    /** Sets the screen up; [binding] is the content view. */
    open fun initUi(savedInstanceState: Bundle?) {}

    final override fun onCreateBase(savedInstanceState: Bundle?) {
        binding = BindingFactory.create(this, BaseBindingActivity::class.java, layoutInflater, null, layoutId)
        setContentView(binding.root)
        initUi(savedInstanceState)
    }

    /**
     * Lays the screen out behind the system bars and hides them (a swipe shows them for a moment); [view], the
     * screen's controls, is kept below the status bar in portrait.
     */
    fun hideSystemStatusNavigationBar(view: View) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        view.setPadding(0, if (portrait) Extension.getStatusBarHeight(this) else 0, 0, 0)
    }

    /** Ends [hideSystemStatusNavigationBar]: the bars show again and the screen fits inside them. */
    fun hideSystemStatusNavigationBarComplete() {
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }
}
