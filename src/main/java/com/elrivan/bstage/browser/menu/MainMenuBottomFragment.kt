/*
 * The stage's menu, which the page opens (changeStage): the stage's thumbnail and title and its user,
 * then going to the app's home (to pick another stage) and the notification settings. The choices go
 * to menuListener.
 */
package com.elrivan.bstage.browser.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.webbridge.MainMenuListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The caller sets these fields before the sheet is shown; onViewCreated reads them once, so a
 * change made later does not reach the views.
 */
class MainMenuBottomFragment : BottomSheetDialogFragment() {
    var bookMarkItem: BookMarkViewItem? = null
    var thumbnailUrl: String? = null
    var stageTitle: String? = null
    var webStageInfo: WebStageInfo? = null
    var menuListener: MainMenuListener? = null

    override fun getTheme(): Int = R.style.Theme_Circle_BottomSheet

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_main_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bookmark's title is used only when stageTitle is null, not when it is empty; if both
        // are null the text is null.
        view.findViewById<TextView>(R.id.menuTitle).text = stageTitle ?: bookMarkItem?.getTitle()
        val user = webStageInfo?.getUser()
        // Shows the email, else the id, else an empty string: a user with no email and id "u1"
        // shows "u1".
        view.findViewById<TextView>(R.id.menuUser).text = user?.getEmail() ?: user?.getId() ?: ""
        // With a null or empty URL no load starts and the ImageView is left untouched.
        if (!thumbnailUrl.isNullOrEmpty()) {
            Glide.with(this).load(thumbnailUrl).into(view.findViewById<ImageView>(R.id.menuThumbnail))
        }
        view.findViewById<View>(R.id.menuHome).setOnClickListener {
            // The sheet is dismissed before the listener runs; with no listener set, the tap only
            // closes it.
            dismiss()
            menuListener?.onHome()
        }
        view.findViewById<View>(R.id.menuNotificationSetting).setOnClickListener {
            dismiss()
            menuListener?.onNotificationSetting()
        }
    }
}
