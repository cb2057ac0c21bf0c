/*
 * Closed set of outcomes that a refresh task reports back to the manager.
 */
package com.sendbird.android.internal.network.session

sealed class SessionRefreshResult
