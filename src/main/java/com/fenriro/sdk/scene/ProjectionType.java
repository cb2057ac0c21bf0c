/*
 * Lists the two projection kinds, orthographic and perspective.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum ProjectionType {
    /**
     * Orthographic projection. */
    ORTHOGRAPHIC,

    /**
     * Perspective projection. */
    PERSPECTIVE,
}
