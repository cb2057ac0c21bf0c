/*
 * Declares getting and setting a camera's CameraParameters as one value, and a proxy that forwards
 * both calls with its native handle. The handle must be non-zero and is released once.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Camera {

    /**
     * Returns a CameraParameters value. Its fields are final, so changing the camera means
     * building a new one and passing it to setParameters.
     */
    CameraParameters getParameters();

    void setParameters(CameraParameters cameraParameters);

    @Keep
    static final class CppProxy implements Camera {

        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        private native CameraParameters native_getParameters(long _nativeRef);

        private native void native_setParameters(long _nativeRef, CameraParameters cameraParameters);

        /**
         * The first caller frees the native camera; later calls, including the one from finalize,
         * find destroyed already true.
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
        public CameraParameters getParameters() {
            return native_getParameters(this.nativeRef);
        }

        @Override
        public void setParameters(CameraParameters cameraParameters) {
            native_setParameters(this.nativeRef, cameraParameters);
        }
    }
}
