/*
 * Lists the two attachment kinds, color and depth, that Attachment uses.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum AttachmentType {
    COLOR,
    DEPTH
}
