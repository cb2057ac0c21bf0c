package com.elrivan.bstage.browser.ui.circle.data

import androidx.annotation.Keep

/** A room's Ask Anything document in Firestore (`circle-room-ask/{stageId}-{roomId}`); the screen only keeps it. */
@Keep
class FireStoreAskData
