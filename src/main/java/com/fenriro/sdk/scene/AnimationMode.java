/*
 * Names the five animation playback modes, kept intact under code shrinking.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum AnimationMode {
    OFF,
    LOOP,
    ONCE,
    ONCE_REVERSED,
    FIXED
}
