package g5

import android.app.Activity
import android.view.View

/** Click listener of a close button: ends the activity with the given result code. */
class CloseButtonListener(private val activity: Activity, private val resultCode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.setResult(resultCode)
        activity.finish()
    }
}
