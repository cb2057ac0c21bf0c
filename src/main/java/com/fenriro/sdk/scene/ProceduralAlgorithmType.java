/*
 * Names the kinds of procedural algorithm a texture can report.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum ProceduralAlgorithmType {
    CAMERA_COMPOSER,
    NEURO_BEAUTIFICATION,
}
