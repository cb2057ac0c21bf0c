/*
 * Lists the two store behaviours an AttachmentInfo can carry.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum AttachmentStoreOp {
    SAVE,
    DISCARD
}
