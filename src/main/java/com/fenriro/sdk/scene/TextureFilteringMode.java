/*
 * Three filtering modes passed to and read back from native textures and videos.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum TextureFilteringMode {
    POINT, LINEAR, TRILINEAR
}
