package common

import android.content.Context
import android.webkit.CookieManager
import world.mnetplus.talk.aos.R

/** Sets cookies ("name=value; path=/") on the home page's site, where the web app reads them. */
class CookieStore(private val context: Context) {
    fun setCookie(cookie: String) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setCookie(context.getString(R.string.privatemsg_home), cookie)
        cookieManager.flush()
    }
}
