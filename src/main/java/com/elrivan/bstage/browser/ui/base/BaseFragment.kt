/*
 * The base of the circle part's fragments. rootView keeps a fragment's view across view
 * recreations: a fragment that finds it set reuses it instead of inflating again.
 */
package com.elrivan.bstage.browser.ui.base

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.elrivan.bstage.browser.util.AppState

open class BaseFragment : Fragment() {
    var rootView: View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppState.attach(context)
    }
}
