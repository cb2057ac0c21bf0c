/*
 * Treats a network as online only when it both offers internet access and has been validated by
 * the system.
 */
package com.sendbird.android.internal

import android.net.NetworkCapabilities

internal fun NetworkCapabilities.isOnline(): Boolean {
    return hasCapability(
        NetworkCapabilities.NET_CAPABILITY_INTERNET
    ) && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
