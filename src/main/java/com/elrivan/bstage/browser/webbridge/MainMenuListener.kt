/*
 * What the stage menu's choices do on the stage page: each goes to the page bridge as the page's own
 * message would (going home closes the page to the app's home; notification settings open).
 */
package com.elrivan.bstage.browser.webbridge

import com.elrivan.bstage.browser.ui.webview.WebAppInterface

class MainMenuListener(private val bridge: WebAppInterface) {

    /** Leaves the stage for the app's home, where the user picks another stage. */
    fun onHome() {
        bridge.appBstage("{\"type\":\"close\",\"payload\":{\"destination\":\"home\"}}")
    }

    fun onNotificationSetting() {
        bridge.appBstage("{\"type\":\"clickNotificationSetting\"}")
    }
}
