package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.ActivityCircleFinishBinding
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem

/**
 * The screen after a room ends, started by CircleActivity with the extras "bookMarkViewItem", "isHost",
 * "isPrivateMessage", "showParticipantCount", "createTime" and "finishTime". It shows the stage's title, the
 * host's or the viewer's text (a private conversation has its own), when the room started and ended (each line
 * only when its time was given) and whether the room showed its participant count. Close finishes it.
 */
class CircleFinishActivity : AppCompatActivity() {

    lateinit var binding: ActivityCircleFinishBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCircleFinishBinding.inflate(layoutInflater)
        setContentView(binding.root)

        @Suppress("DEPRECATION")
        val bookMarkViewItem = intent.getSerializableExtra("bookMarkViewItem") as? BookMarkViewItem
        binding.finishTitle.text = bookMarkViewItem?.title ?: ""
        binding.finishMessage.setText(
            when {
                intent.getBooleanExtra("isPrivateMessage", false) -> R.string.circle_finish_private
                intent.getBooleanExtra("isHost", false) -> R.string.circle_finish_host
                else -> R.string.circle_finish_viewer
            }
        )
        showTime(binding.finishCreatedTime, R.string.circle_finish_created, intent.getStringExtra("createTime"))
        showTime(binding.finishFinishedTime, R.string.circle_finish_finished, intent.getStringExtra("finishTime"))
        binding.finishParticipants.visibility =
            if (intent.getBooleanExtra("showParticipantCount", false)) View.VISIBLE else View.GONE
        binding.finishClose.setOnClickListener { finish() }
    }

    private fun showTime(view: TextView, format: Int, time: String?) {
        if (time.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.text = getString(format, time)
            view.visibility = View.VISIBLE
        }
    }
}
