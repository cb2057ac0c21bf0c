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
        userId:String?,
        chatGrpcInterface: ChatGrpcInterface
    ) {
        super.initChat(activity, appId, userId, chatGrpcInterface)
    }

    override fun sendMessage(
        text:String?,
        messageType: ChatGrpcType.MessageType,
        type: ChatGrpcType.MessageType?
    ) {
        super.sendMessage(text, messageType, type)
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
