package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

/** @hide */
@Keep
public enum RenderBackendType {
    /**
     * OpenGL
     */
    OPENGL,
    /**
     * Metal
     */
    METAL,
}
