/*
 * Posts answers for one form on a message. The open-channel or group-channel submit path is chosen
 * by channel type, then filled with the encoded channel URL and the message id. The body wraps one
 * form object, holding form_key plus data built from the answer map, inside a forms array.
 */
package com.sendbird.android.internal.network.commands.api.message

import com.sendbird.android.channel.ChannelType
import com.sendbird.android.internal.network.commands.PostRequest
import com.sendbird.android.internal.network.commands.api.API
import com.sendbird.android.internal.utils.toJsonObject
import com.sendbird.android.internal.utils.toRequestBody
import com.sendbird.android.internal.utils.urlEncodeUtf8
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.okhttp3.RequestBody

internal class SubmitFormRequest(
    channelType: ChannelType,
    channelUrl: String,
    private val messageId: Long,
    private val formKey: String,
    private val answers: Map<String, String>
) : PostRequest {
    override val isCurrentUserRequired: Boolean = false
    /**
     * Every type other than OPEN falls through to the group-channel path.
     */
    override val url: String = if (channelType == ChannelType.OPEN) {
        API.OPENCHANNELS_CHANNELURL_MESSAGES_SUBMITFORM.publicUrl()
            .format(channelUrl.urlEncodeUtf8(), messageId)
    } else {
        API.GROUPCHANNELS_CHANNELURL_MESSAGES_SUBMITFORM.publicUrl()
            .format(channelUrl.urlEncodeUtf8(), messageId)
    }

    override fun getRequestBody(): RequestBody {
        val form = JsonObject()
        form.addProperty("form_key", formKey)
        form.add("data", answers.toJsonObject())
        val body = JsonObject()
        val forms = JsonArray()
        forms.add(form)
        // Even a single form is sent as an array element, giving a body shaped like
        // {"forms":[{"form_key":"k","data":{...}}]}.
        body.add("forms", forms)
        return body.toRequestBody()
    }
}
