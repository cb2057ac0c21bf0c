package g5

import android.app.Activity
import android.content.Intent
import android.view.View
import world.mnetplus.talk.ModalActivity

/**
 * The modal's click listeners, chosen by case number (a minifier's lambda class).
 * Case 1, the close button, ends the modal as its last page does: RESULT_OK, and whether a push arrived meanwhile.
 */
class CloseButtonListener(private val activity: ModalActivity, private val case: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (case != 1) return
        activity.webView?.loadUrl("about:blank")
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("shouldFetchMsg", activity.fetchMsgOnReturn))
        activity.finish()
    }
}
