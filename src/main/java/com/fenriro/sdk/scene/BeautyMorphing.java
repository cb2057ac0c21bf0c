/*
 * Declares three adjustable weights, for eyes, face and nose, each with a getter and a setter. It
 * also declares a proxy that stores nothing in Java and reads or writes every weight through
 * native calls on its handle. The handle must be non-zero and is freed once, by an explicit
 * destroy or by the finalizer.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface BeautyMorphing {

    float getEyesWeight();

    float getFaceWeight();

    float getNoseWeight();

    /**
     * The Java side neither clamps nor validates weights before passing them on.
     */
    void setEyesWeight(float weight);

    void setFaceWeight(float weight);

    void setNoseWeight(float weight);

    @Keep
    static final class CppProxy implements BeautyMorphing {

        /**
         * Lets _djinni_private_destroy and finalize share one release: whichever runs first frees
         * the native object, and the other does nothing.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        private native float native_getEyesWeight(long _nativeRef);

        private native float native_getFaceWeight(long _nativeRef);

        private native float native_getNoseWeight(long _nativeRef);

        private native void native_setEyesWeight(long _nativeRef, float weight);

        private native void native_setFaceWeight(long _nativeRef, float weight);

        private native void native_setNoseWeight(long _nativeRef, float weight);

        public void _djinni_private_destroy() {
            if (!destroyed.getAndSet(true)) nativeDestroy(nativeRef);
        }

        @Override
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Getters read the current weight from native code on each call, since the proxy keeps no
         * Java copy.
         */
        @Override
        public float getEyesWeight() {
            return native_getEyesWeight(this.nativeRef);
        }

        @Override
        public float getFaceWeight() {
            return native_getFaceWeight(this.nativeRef);
        }

        @Override
        public float getNoseWeight() {
            return native_getNoseWeight(this.nativeRef);
        }

        @Override
        public void setEyesWeight(float weight) {
            native_setEyesWeight(this.nativeRef, weight);
        }

        @Override
        public void setFaceWeight(float weight) {
            native_setFaceWeight(this.nativeRef, weight);
        }

        @Override
        public void setNoseWeight(float weight) {
            native_setNoseWeight(this.nativeRef, weight);
        }
    }
}
