/*
 * Lists the three kinds of morphing that Morphing.getType can report.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum MorphingType
{
    BEAUTY,
    MESH,
    LIPS;
}
