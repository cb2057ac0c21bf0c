/*
 * Lists nine blending modes, from OFF through MIN and MAX.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum BlendingMode {
    OFF,
    ALPHA,
    PREMUL_ALPHA,
    ALPHA_RGBA,
    SCREEN,
    ADD,
    MULTIPLY,
    MIN,
    MAX
}
