package q7

import android.view.View

object WebViewHelper {
    /** The page on top of the stack of pages (the last one opened). */
    fun currentView(pages: List<View>): View = pages[pages.size - 1]
}
