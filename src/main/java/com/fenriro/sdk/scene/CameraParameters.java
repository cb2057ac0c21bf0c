/*
 * Holds an immutable set of camera settings: projection type, near and far clip distances, field
 * of view, and frame width and height. Values are set once in the constructor and read through
 * getters; toString lists all six.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public final class CameraParameters {

    final ProjectionType projection;
    final float zNear;
    final float zFar;
    final float fov;
    final int frameWidth;
    final int frameHeight;

    public CameraParameters(
            ProjectionType projection,
            float zNear,
            float zFar,
            float fov,
            int frameWidth,
            int frameHeight) {
        // Stores every argument as given; nothing checks that zNear is below zFar or that frame
        // sizes are positive.
        this.projection = projection;
        this.zNear = zNear;
        this.zFar = zFar;
        this.fov = fov;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public float getFov() {
        return fov;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public ProjectionType getProjection() {
        return projection;
    }

    public float getZFar() {
        return zFar;
    }

    public float getZNear() {
        return zNear;
    }

    @Override
    public String toString() {
        return "CameraParameters{" +
                "projection=" + projection +
                ",zNear=" + zNear +
                ",zFar=" + zFar +
                ",fov=" + fov +
                ",frameWidth=" + frameWidth +
                ",frameHeight=" + frameHeight +
                "}";
    }
}
