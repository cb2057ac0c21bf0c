/*
 * Models one private message in a circle room, with its sender, text, media, translation, thread
 * and room fields, and is Serializable so it can be passed as a whole. customType turns the raw
 * type string into a shorter view category. newMessage and threadCount call notifyChange on every
 * assignment so data-bound views refresh. checkRead tests whether a given message id refers to
 * this item.
 */
package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep
import androidx.databinding.BaseObservable
import com.elrivan.bstage.browser.util.DisplayUtils
import java.io.Serializable

@Keep
data class CirclePrivateMessageItem(
        val id: String,
        val type: String,
        var hidden : Boolean = false,
        var user: CircleRoomInfoResponseData.Creator?,
        val writtenAt: String? = null,
        var emoticonPath: EmoticonResponseData.Item? = null,
        var image: ImageItem? = null,

        var imagePath: String? = null,
        var message: String? = null,
        var originMessageId: String? = null,

        var roomId: String? = null,
        var roomTitle: String? = null,
        var roomStartedAt: String? = null,
        var roomFinishedAt: String? = null,

        var languageCode: String? = null,
        var translatedMessage: String? = null,
        var msgTranslate: String? = null,
        var isMsgTranslate: Boolean = false,
        var threadItem: CirclePrivateMessageItem? = null,
        var isPending: Boolean = false,
        val pivotId: String? = null,

        var audio : VideoSimpleResponse? = null,
        var video : VideoSimpleResponse? = null,
        var isDowning: Boolean = false
) : BaseObservable(), Serializable {

    @Transient
    var customType: String? = null
        get() {
            // The result is computed on each read and the stored field is ignored, so assigning
            // customType has no effect. Both emoticon types give EMOTICON, video and audio keep
            // their raw names, and any other string gives UNKNOWN.
            return when {
                type == "PRIVATE_MESSAGE_TEXT"  -> {
                    "TEXT"
                }
                type == "PRIVATE_MESSAGE_IMAGE" -> {
                    "IMAGE"
                }
                type == "PRIVATE_MESSAGE_EMOTICON" || type == "PRIVATE_MESSAGE_TEXT_EMOTICON"-> {
                    "EMOTICON"
                }
                type == "PRIVATE_MESSAGE_POP_ITEM" -> {
                    "POP"
                }
                type =="PRIVATE_MESSAGE_VIDEO" -> {
                    "PRIVATE_MESSAGE_VIDEO"
                }
                type =="PRIVATE_MESSAGE_AUDIO" -> {
                    "PRIVATE_MESSAGE_AUDIO"
                }
                else                           -> {
                    "UNKNOWN"
                }
            }
        }

    var newMessage: Boolean = false
        set(value) {
            field = value
            notifyChange()
        }

    @Transient
    var threadIcon: Int? = null


    /**
     * Reads never return null, because a stored null comes back as 0L. Each assignment, null
     * included, triggers notifyChange.
     */
    var threadCount: Long? = 0
        set(value) {
            field = value
            notifyChange()
        }
        get() = if(field == null) 0L else field

    /**
     * Image metadata. Width and height default to 0 when they are not given.
     */
    @Keep
    data class ImageItem(
            val path: String? = null,
            val width: Int? = 0,
            val height: Int? = 0,
            val contentType: String? = null,
            var id: String? = null
    ) : Serializable

    /**
     * Returns true when msg equals id, or else when it equals a non-null originMessageId. Each
     * match is logged under the tag max, and a null originMessageId never matches.
     */
    fun checkRead(msg: String):Boolean{
        if(msg == id){
            DisplayUtils.log("bookmarkedMessageId>.checkRead1 ${msg} == $id", "max")
            return true
        }else if(originMessageId?.let{msg == it} == true){
            DisplayUtils.log("bookmarkedMessageId>.checkRead2 ${msg} == ${originMessageId}, $message", "max")
            return true
        }
        return false
    }
}
