/*
 * A new main is needed when none exists or the current one should yield to these params.
 */
package com.sendbird.android.internal.main

import com.sendbird.android.params.InitParams

internal fun SendbirdChatMain?.shouldCreateNewMain(initParams: InitParams) = this == null || this.shouldBeReplacedWith(initParams)
