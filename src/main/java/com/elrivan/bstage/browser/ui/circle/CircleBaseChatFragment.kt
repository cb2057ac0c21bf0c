/*
 * The room's chat list in CircleActivity (its ChatFragment2, container containerChat). newInstance picks the room's
 * chat platform from the join info: CircleChatFragment over a Sendbird open channel for "SENDBIRD", otherwise
 * CircleBmfChatFragment over the service's own (BMF) chat. What the screen asks (show or hide the list, its mode,
 * send) goes to the operations each subclass implements; a row's menu, links and the photo path are handled here for
 * both.
 */
package com.elrivan.bstage.browser.ui.circle

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.ui.base.BaseFragment
import com.elrivan.bstage.browser.ui.circle.CircleChatFragment.CircleChatType
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.utils.FileUtils
import com.sendbird.android.message.BaseMessage

abstract class CircleBaseChatFragment : BaseFragment(), View.OnClickListener {

    /** The list's adapter, once the view exists. */
    abstract val circleChatAdapter: CircleChatAdapter?

    /** Whether the list is shown (expanded). */
    abstract fun isLoadingVisible(): Boolean

    abstract fun createMessageText(message: ChatMessageViewItem): SpannableStringBuilder

    /** Sends [msg] (with [emoticonItem] when one is picked), answering [parent] when given. */
    abstract fun sendMessage(msg: String, parent: ChatMessageViewItem?, emoticonItem: EmoticonResponseData.Item?)

    abstract fun setChatType(type: CircleChatType)

    /** Shows or hides the list (it keeps its place). */
    abstract fun setLoadingVisible(visible: Boolean)

    abstract fun handleConnectionState(isConnected: Boolean)

    override fun onClick(v: View?) {
    }

    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the fragment is started; the picked image or video goes to the room screen, which sends it.
     */
    val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data ?: return@registerForActivityResult
            val file = FileUtils.copyToCache(requireContext(), uri) ?: return@registerForActivityResult
            (activity as? CircleActivity)?.sendMediaMessage(FileUtils.messageType(requireContext(), uri), file.path)
        }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handles only request code 10001; an empty result array, as when the request is
        // cancelled, does nothing.
        if (requestCode == 10001) {
            if (grantResults.isNotEmpty()) {
                // On grant, opens a picker for images and videos whose result goes to
                // filePickerLauncher.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileUtils.openFilePicker(
                        type = "image/* video/*",
                        resultLauncher = filePickerLauncher,
                        context = requireContext()
                    )
                } else {
                    // When denied but Android still allows a rationale, asks again with the same
                    // code; otherwise shows a Permission Denied message.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            10001
                        )
                    } else {
                        Extension.showMessage(
                            requireActivity(),
                            requireView(),
                            "Permission Denied"
                        )
                    }
                }
            }
        }
    }

    fun setVisible(visible: Boolean) = setLoadingVisible(visible)

    fun isExpanded(): Boolean = isLoadingVisible()

    /** 1: the room in chat mode (TypeNormal); 2: beside a live or replay (TypeLive). */
    fun setMessageListMode(mode: Int) = setChatType(if (mode == 1) CircleChatType.TypeNormal else CircleChatType.TypeLive)

    fun send(text: String, reply: BaseMessage?, emoticon: EmoticonResponseData.Item?) =
        sendMessage(text, reply?.let { ChatMessageViewItem(it) }, emoticon)

    /** The row menu's reply: the room screen quotes the message above its input. */
    fun replyMessage(data: ChatData) {
        (activity as? CircleActivity)?.showReplyMessage(data.baseMessage)
    }

    /** A link in a message opens in the browser. */
    fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (url.contains("://")) url else "https://$url")))
        } catch (e: Exception) {
            Extension.log("openLink $url: $e")
        }
    }

    companion object {
        fun newInstance(creatorId: String, channelId: String): CircleBaseChatFragment =
            if (CircleManager.baseInfo?.chat?.platformType.equals("SENDBIRD", ignoreCase = true)) {
                CircleChatFragment().apply {
                    starUserId = creatorId
                    channelUrl = channelId
                }
            } else {
                CircleBmfChatFragment().apply {
                    starUserId = creatorId
                    channelUrl = channelId
                }
            }
    }
}
