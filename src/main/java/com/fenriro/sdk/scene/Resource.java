/*
 * Gives Java read access to a native resource record: its path and whether it has been loaded.
 * CppProxy forwards both queries through its native handle and releases the native object once, by
 * explicit destroy or by finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resource describes location of external file containing data loaded into asset.
 */
@Keep
public interface Resource {

    String path();

    boolean loaded();

    /** @hide */
    @Keep
    final class CppProxy implements Resource
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero handles are refused, so path and loaded never forward a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes the release one-shot even when destroy and finalize both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public String path()
        {
            return native_path(this.nativeRef);
        }
        private native String native_path(long _nativeRef);

        @Override
        public boolean loaded()
        {
            return native_loaded(this.nativeRef);
        }
        private native boolean native_loaded(long _nativeRef);
    }
}
