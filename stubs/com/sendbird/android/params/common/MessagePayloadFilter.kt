// Stand-in for the Sendbird Chat SDK's payload filter (the SDK is not served by any registry; the stand-in reaches no
// server). Its store keeps no meta arrays, reactions or threads, so the filter changes nothing in what is returned.
package com.sendbird.android.params.common

data class MessagePayloadFilter(
    var includeMetaArray: Boolean = false,
    var includeReactions: Boolean = false,
    var includeThreadInfo: Boolean = false,
    var includeParentMessageInfo: Boolean = false,
)
