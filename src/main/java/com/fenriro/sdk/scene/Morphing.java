/*
 * Describes a native morphing effect by name and MorphingType, and lets callers read or replace
 * the Mesh it warps with. Calls forward the held handle to matching native methods. The native
 * object is released at most once, via _djinni_private_destroy or finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Morphing
{
    String getName();
    /**
     * The type comes back as a MorphingType value produced by the native method.
     */
    MorphingType getType();

    Mesh getWarpMesh();
    /**
     * Passes the given Mesh object unchanged to native code, and getWarpMesh reads it back the
     * same way.
     */
    void setWarpMesh(Mesh mesh);

    @Keep
    final class CppProxy implements Morphing
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Refusing a zero handle means every Morphing proxy starts out bound to a native
            // object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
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

        private native MorphingType native_getType(long _nativeRef);
        public MorphingType getType()
        {
            return native_getType(this.nativeRef);
        }

        private native Mesh native_getWarpMesh(long _nativeRef);
        public Mesh getWarpMesh()
        {
            return native_getWarpMesh(this.nativeRef);
        }

        private native void native_setWarpMesh(long _nativeRef, Mesh mesh);
        public void setWarpMesh(Mesh mesh)
        {
            native_setWarpMesh(this.nativeRef, mesh);
        }
    }
}
