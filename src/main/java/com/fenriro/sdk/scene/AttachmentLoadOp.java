/*
 * Lists the three load behaviours an AttachmentInfo can carry.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum AttachmentLoadOp {
    DONT_CARE,
    CLEAR,
    LOAD
}
