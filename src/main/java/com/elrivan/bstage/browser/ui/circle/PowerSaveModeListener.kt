/*
 * Handles the buttons of a NormalDialog for the live host fragment. Confirming opens the system
 * battery saver settings screen through the fragment, and cancelling does nothing.
 */
package com.elrivan.bstage.browser.ui.circle

import android.content.Intent
import android.provider.Settings

import com.elrivan.bstage.browser.ui.dialog.NormalDialog

class PowerSaveModeListener(val fragment: CircleLiveHostFragment) :
    NormalDialog.NormalDialogListener {

    override fun openBatterySettings() {
        val intent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        fragment.startActivity(intent)
    }

    override fun onCancel() {
    }
}
