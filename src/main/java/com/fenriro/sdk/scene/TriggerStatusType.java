/*
 * Four states reported for a trigger, open or closed and exists or not.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum TriggerStatusType {
    OPENED, CLOSED, EXISTS, DOESNT_EXIST
}
