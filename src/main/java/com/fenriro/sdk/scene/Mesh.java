/*
 * Reads a native mesh's name, the names of its sub-geometries and the names of its animations,
 * each through a proxy call that forwards the stored handle. Java gets no setters here, and the
 * native object is released at most once via _djinni_private_destroy or finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Mesh {
    ArrayList<String> getSubGeometries();
    String getName();
    ArrayList<String> getAnimations();

    @Keep
    final class CppProxy implements Mesh
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero handles are refused, so each Mesh proxy refers to a non-zero native handle when
            // created.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The flag is set before nativeDestroy runs, so a second call returns at once even
            // while the first is still releasing.
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        private native ArrayList<String> native_getSubGeometries(long _nativeRef);
        public ArrayList<String> getSubGeometries()
        {
            return native_getSubGeometries(this.nativeRef);
        }

        private native String native_getName(long _nativeRef);
        public String getName()
        {
            return native_getName(this.nativeRef);
        }

        private native ArrayList<String> native_getAnimations(long _nativeRef);
        public ArrayList<String> getAnimations()
        {
            return native_getAnimations(this.nativeRef);
        }
    }
}
