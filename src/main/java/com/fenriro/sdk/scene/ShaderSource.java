/*
 * Immutable pair of two strings, vs and fs, set once in the constructor and exposed through
 * getters and a toString that prints both.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

/** @hide */
@Keep
public final class ShaderSource {
    final String vs;

    final String fs;

    /** @hide */
    public ShaderSource(String vs, String fs) {
        this.vs = vs;
        this.fs = fs;
    }

    public String getVs() {
        return vs;
    }

    public String getFs() {
        return fs;
    }

    @Override
    public String toString() {
        // For vs "a" and fs "b" this prints ShaderSource{vs=a,fs=b}, and a null field prints as
        // null.
        return "ShaderSource{" +
                "vs=" + vs + "," +
                "fs=" + fs +
                "}";
    }

}
