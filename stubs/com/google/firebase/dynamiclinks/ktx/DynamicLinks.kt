// Stand-in for Firebase Dynamic Links, whose KTX API no served version has and whose short links only Google's
// service resolves: it resolves a dynamic link that carries its target in its `link` query parameter.
package com.google.firebase.dynamiclinks.ktx

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks

object FirebaseDynamicLinks {
    /** The link's data, or null when [uri] carries no target. */
    fun getDynamicLink(uri: Uri): Task<PendingDynamicLinkData?> =
        Tasks.forResult(uri.getQueryParameter("link")?.let { PendingDynamicLinkData(Uri.parse(it)) })
}

class PendingDynamicLinkData(val link: Uri)
