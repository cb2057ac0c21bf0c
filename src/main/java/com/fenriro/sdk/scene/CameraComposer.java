/*
 * Declares controls for composing the camera picture with a background: a color, an image by path
 * or file descriptor, a video by file descriptor, blur, transparency, content mode, rotation and
 * scale. CppProxy forwards each call, with its non-zero native handle first, to one native method.
 * Only the two getters return anything. The handle is released once, by _djinni_private_destroy or
 * by the finalizer.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface CameraComposer {

    /**
     * Switching blur and setting its radius are separate calls; the Java side does not tie one to
     * the other.
     */
    void enableBlur(boolean enable);

    Image getBackgroundImage();

    Video getBackgroundVideo();

    /**
     * The four color channels are floats passed through unchanged; Java enforces no range on them.
     */
    void setBackgroundColor(float r,
                            float g,
                            float b,
                            float a);

    /**
     * tile and pixelPerfect are two independent flags forwarded along with the path.
     */
    void setBackgroundImage(String path,
                            boolean tile,
                            boolean pixelPerfect);

    /**
     * Takes an int file descriptor instead of a path. Java passes only the number on and does not
     * open, check or close the descriptor.
     */
    void setBackgroundImageByFd(int fd);

    /**
     * Like the image descriptor variant but for video, with added looped and useAudio flags.
     */
    void setBackgroundVideoByFd(int fd,
                                boolean looped,
                                boolean useAudio);

    void setBgTransparencyFactor(float transparencyFactor);

    void setBlurRadius(int blurRadius);

    /**
     * The content mode is a raw int rather than an enum, so Java does not check that the value is
     * a known mode.
     */
    void setContentMode(int cameraContentMode);

    /**
     * The angle is forwarded as given; its unit is not fixed on the Java side.
     */
    void setRotation(float rotationAngle);

    /**
     * Scale takes separate x and y factors, so non-uniform scaling can be passed.
     */
    void setScale(float scaleX,
                  float scaleY);

    @Keep
    static final class CppProxy implements CameraComposer {

        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_enableBlur(long _nativeRef, boolean enable);

        private native Image native_getBackgroundImage(long _nativeRef);

        private native Video native_getBackgroundVideo(long _nativeRef);

        private native void native_setBackgroundColor(long _nativeRef, float r, float g, float b, float a);

        private native void native_setBackgroundImage(long _nativeRef, String path, boolean tile, boolean pixelPerfect);

        private native void native_setBackgroundImageByFd(long _nativeRef, int fd);

        private native void native_setBackgroundVideoByFd(long _nativeRef, int fd, boolean looped, boolean useAudio);

        private native void native_setBgTransparencyFactor(long _nativeRef, float transparencyFactor);

        private native void native_setBlurRadius(long _nativeRef, int blurRadius);

        private native void native_setContentMode(long _nativeRef, int cameraContentMode);

        private native void native_setRotation(long _nativeRef, float rotationAngle);

        private native void native_setScale(long _nativeRef, float scaleX, float scaleY);

        public void _djinni_private_destroy() {
            // Runs nativeDestroy only for the caller that flips destroyed from false to true.
            if (!destroyed.getAndSet(true)) nativeDestroy(nativeRef);
        }

        @Override
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void enableBlur(boolean enable) {
            native_enableBlur(this.nativeRef, enable);
        }

        @Override
        public Image getBackgroundImage() {
            return native_getBackgroundImage(this.nativeRef);
        }

        @Override
        public Video getBackgroundVideo() {
            return native_getBackgroundVideo(this.nativeRef);
        }

        @Override
        public void setBackgroundColor(float r, float g, float b, float a) {
            native_setBackgroundColor(this.nativeRef, r, g, b, a);
        }

        @Override
        public void setBackgroundImage(String path, boolean tile, boolean pixelPerfect) {
            native_setBackgroundImage(this.nativeRef, path, tile, pixelPerfect);
        }

        @Override
        public void setBackgroundImageByFd(int fd) {
            native_setBackgroundImageByFd(this.nativeRef, fd);
        }

        @Override
        public void setBackgroundVideoByFd(int fd, boolean looped, boolean useAudio) {
            native_setBackgroundVideoByFd(this.nativeRef, fd, looped, useAudio);
        }

        @Override
        public void setBgTransparencyFactor(float transparencyFactor) {
            native_setBgTransparencyFactor(this.nativeRef, transparencyFactor);
        }

        @Override
        public void setBlurRadius(int blurRadius) {
            native_setBlurRadius(this.nativeRef, blurRadius);
        }

        @Override
        public void setContentMode(int cameraContentMode) {
            native_setContentMode(this.nativeRef, cameraContentMode);
        }

        @Override
        public void setRotation(float rotationAngle) {
            native_setRotation(this.nativeRef, rotationAngle);
        }

        @Override
        public void setScale(float scaleX, float scaleY) {
            native_setScale(this.nativeRef, scaleX, scaleY);
        }
    }
}
