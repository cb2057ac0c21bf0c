/*
 * The properties that the circle screens' log events carry (SendData.addProps writes their fields):
 * the room and stage the event happened in, and what each event adds.
 */
package com.elrivan.bstage.browser.logging

import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo

/** The room's id, circle and creator, and the stage's id. */
open class RoomProps(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?) {
    val roomId: String? = roomInfo?.id
    val circleId: String? = roomInfo?.circleId
    val creatorId: String? = roomInfo?.creatorId
    val stageId: String? = stageInfo?.stageInfo?.stageId
}

/** The capture alert was shown in a room. */
class CaptureAlertProps(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?) : RoomProps(roomInfo, stageInfo)

/** A room's screen was captured. */
class CaptureProps(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?) : RoomProps(roomInfo, stageInfo)

/** The plus button (bookmark the stage) was pressed, in landscape or portrait. */
class PlusButtonProps(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, isLandscape: Boolean) :
    RoomProps(roomInfo, stageInfo) {
    val orientation: String = if (isLandscape) "LANDSCAPE" else "PORTRAIT"
}

/** The sticker store button was pressed, in chat mode or not. */
class StickerStoreButtonProps(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, isChatMode: Boolean) :
    RoomProps(roomInfo, stageInfo) {
    val chatMode: Boolean = isChatMode
}

/** An app event about a stage and its user; [kind] tells the events apart (3: the app opened). */
class LogProps(val stageId: String, val userId: String?, val kind: Int)

/** An event of a stage's room ("space"): the stage, its user and the room [spaceId]; [kind] tells the events apart. */
class StageProps(stageInfo: WebStageInfo?, val spaceId: String?, val kind: Int) {
    val stageId: String? = stageInfo?.stageInfo?.stageId
    val userId: String? = stageInfo?.user?.id
}
