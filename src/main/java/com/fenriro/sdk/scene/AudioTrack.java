/*
 * Declares audio track control: reading the current track name, getting and setting volume,
 * loading a path and viewing the track as Media. It also declares a proxy that forwards each call
 * to native code through a non-zero handle, which is released at most once.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface AudioTrack {

    /**
     * Returns this track as a Media object obtained from native code.
     */
    Media asMedia();

    String getCurrentTrack();

    float getVolume();

    /**
     * The path goes to native code unchecked, and the Java side returns nothing to signal failure.
     */
    void load(String path);

    /**
     * Volume can be any float here; the Java side does no clamping.
     */
    void setVolume(float volume);

    @Keep
    static final class CppProxy implements AudioTrack {

        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        private native Media native_asMedia(long _nativeRef);

        private native String native_getCurrentTrack(long _nativeRef);

        private native float native_getVolume(long _nativeRef);

        private native void native_load(long _nativeRef, String path);

        private native void native_setVolume(long _nativeRef, float volume);

        /**
         * The first call flips destroyed and frees the native track; later calls and the finalizer
         * do nothing.
         */
        public void _djinni_private_destroy() {
            if (!destroyed.getAndSet(true)) nativeDestroy(nativeRef);
        }

        @Override
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public Media asMedia() {
            return native_asMedia(this.nativeRef);
        }

        @Override
        public String getCurrentTrack() {
            return native_getCurrentTrack(this.nativeRef);
        }

        @Override
        public float getVolume() {
            return native_getVolume(this.nativeRef);
        }

        @Override
        public void load(String path) {
            native_load(this.nativeRef, path);
        }

        @Override
        public void setVolume(float volume) {
            native_setVolume(this.nativeRef, volume);
        }
    }
}
