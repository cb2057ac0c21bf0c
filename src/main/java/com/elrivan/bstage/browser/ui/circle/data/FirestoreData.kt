package com.elrivan.bstage.browser.ui.circle.data

import androidx.annotation.Keep
import java.util.Date

/** A room's sync document in Firestore (`roomSyncDocument`): when the room last changed mode. */
@Keep
data class FirestoreData(
    var lastModeChangedAt: Date? = null
)
