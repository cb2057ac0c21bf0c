/*
 * A chat view model that keeps the base initChat and sendMessage behavior unchanged, while its
 * Sendbird setup and room loading always report failure.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.service.grpc.ChatGrpcInterface
import com.elrivan.bstage.browser.service.grpc.ChatGrpcType

class CircleChatBMFChatViewModel : CircleChatViewModel() {
    override fun initChat(
        activity:CircleActivity?,
        appId:String?,
        token:String?,
        chatGrpcInterface: ChatGrpcInterface
    ) {
        super.initChat(activity, appId, token, chatGrpcInterface)
    }

    override fun sendMessage(
        message:String?,
        type: ChatGrpcType.MessageType,
        customType: ChatGrpcType.MessageType?
    ) {
        super.sendMessage(message, type, customType)
    }

    override fun sendbirdChatInit(
        activity:CircleActivity,
        appId:String,
        userId:String,
        token:String,
        onFailure: () -> Unit,
        onSuccess: () -> Unit
    ) {
        // Only onFailure is ever called here, so onSuccess never runs and no SDK is contacted.
        onFailure.invoke()
    }

    override fun loadRoomInfo(
        userId:String,
        token:String,
        onFailure: () -> Unit,
        onConnect: () -> Unit
    ) {
        // onConnect is never called; every room load ends in onFailure.
        onFailure.invoke()
    }
}
