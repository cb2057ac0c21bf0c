/*
 * Immutable bundle of a BlendingMode and five boolean render-state flags, set once in the
 * constructor and read through getters.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public final class State {
    final BlendingMode blending;

    final boolean zWrite;

    final boolean zTest;

    final boolean colorWrite;

    final boolean backFaces;

    final boolean coverage;

    /**
     * Arguments are taken in field order, and the five booleans share a type, so two of them
     * passed in swapped positions still compile.
     */
    public State(
            BlendingMode blending,
            boolean zWrite,
            boolean zTest,
            boolean colorWrite,
            boolean backFaces,
            boolean coverage) {
        this.blending = blending;
        this.zWrite = zWrite;
        this.zTest = zTest;
        this.colorWrite = colorWrite;
        this.backFaces = backFaces;
        this.coverage = coverage;
    }

    public BlendingMode getBlending() {
        return blending;
    }

    public boolean getZWrite() {
        return zWrite;
    }

    public boolean getZTest() {
        return zTest;
    }

    public boolean getColorWrite() {
        return colorWrite;
    }

    public boolean getBackFaces() {
        return backFaces;
    }

    public boolean getCoverage() {
        return coverage;
    }

    @Override
    public String toString() {
        // With all flags false this prints
        // State{blending=<mode>,zWrite=false,zTest=false,colorWrite=false,backFaces=false,coverage=false},
        // where the mode is printed by its own toString.
        return "State{" +
                "blending=" + blending + "," +
                "zWrite=" + zWrite + "," +
                "zTest=" + zTest + "," +
                "colorWrite=" + colorWrite + "," +
                "backFaces=" + backFaces + "," +
                "coverage=" + coverage +
                "}";
    }

}
