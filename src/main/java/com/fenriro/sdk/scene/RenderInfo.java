/*
 * Reports engine-wide facts: a platform string, an FRX version number and an engine version
 * string. Static interface methods call static native methods on CppProxy to get them, so no
 * RenderInfo instance or handle is needed to read them.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface RenderInfo {

    /**
     * Returns current graphics platform version.
     */
    static String getPlatform() {
        return CppProxy.getPlatform();
    }

    /**
     * Returns FRX version as an int.
     */
    static int getFrxVersion() {
        return CppProxy.getFrxVersion();
    }

    /**
     * Returns the engine version. */
    static String getEngineVersion() {
        return CppProxy.getEngineVersion();
    }

    /** @hide */
    @Keep
    final class CppProxy implements RenderInfo
    {
        /**
         * CppProxy still carries the usual handle and once-only release for instances, although
         * the three static readers above never touch nativeRef.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the first destroy, whether explicit or from finalize, reaches nativeDestroy.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        public static native String getPlatform();

        public static native int getFrxVersion();

        public static native String getEngineVersion();
    }
}
