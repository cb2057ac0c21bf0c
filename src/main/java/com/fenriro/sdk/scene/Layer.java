/*
 * Exposes a named layer whose active flag and morphing switch live in a native object reached
 * through a long handle. The static create forwards to a native factory in CppProxy, and each
 * proxy method passes the stored handle to a matching native method. The native object is released
 * at most once, either through _djinni_private_destroy or from finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Layer {

    String getName();

    void setName(String name);

    boolean isActive();

    void setActive(boolean active);

    void enableMorphing(boolean enable);
    boolean isMorphingEnabled();

    /**
     * Delegates to the native CppProxy.create and passes the name through unchanged, with no null
     * check on the Java side.
     */
    static Layer create(String name) {
        return CppProxy.create(name);
    }

    @Keep
    final class CppProxy implements Layer
    {
        /**
         * Handle of the native object, set once in the constructor and passed as the first
         * argument of each instance native call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so any proxy that exists holds a non-zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes the release happen at most once, even when an explicit call and the
            // finalizer run on different threads.
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        private native String native_getName(long _nativeRef);
        public String getName()
        {
            return native_getName(this.nativeRef);
        }

        private native void native_setName(long _nativeRef, String name);
        public void setName(String name)
        {
            native_setName(this.nativeRef, name);
        }

        private native boolean native_isActive(long _nativeRef);
        public boolean isActive()
        {
            return native_isActive(this.nativeRef);
        }

        private native void native_setActive(long _nativeRef, boolean active);
        public void setActive(boolean active)
        {
            native_setActive(this.nativeRef, active);
        }

        private native void native_enableMorphing(long _nativeRef, boolean enable);
        public void enableMorphing(boolean enable)
        {
            native_enableMorphing(this.nativeRef, enable);
        }

        private native boolean native_isMorphingEnabled(long _nativeRef);
        public boolean isMorphingEnabled()
        {
            return native_isMorphingEnabled(this.nativeRef);
        }

        public static native Layer create(String name);
    }
}
