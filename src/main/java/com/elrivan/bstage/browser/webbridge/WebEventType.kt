/*
 * The events the app sends to the page (window.bstage.emit), each with its type name.
 */
package com.elrivan.bstage.browser.webbridge

enum class WebEventType(val typeName: String) {
    /** The app's state: notifications on, device and app information. */
    AppState("appState"),

    /** Whether the page shows its coach mark. */
    ShowCoachMark("showCoachMark"),

    /** The translation models: "downloading" or "downloaded". */
    Translate("translate"),

    /** The result of an in-app purchase. */
    IAP("iap")
}
