/*
 * Java handle to a native 3D transformation that stores translation, rotation and scale as Vec3
 * values and can be viewed as a Component. New instances come from the static create method, which
 * delegates to a native factory on the nested CppProxy. The proxy forwards each getter and setter
 * with its native reference to a private native method and frees the native object at most once,
 * by explicit destroy or finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Transformation3d {
    /**
     * DO NOT USE CppProxy. DO NOT SUBCLASS THIS CLASS.
     */
    @Keep
    final class CppProxy implements Transformation3d
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Rejects a zero reference, so a factory that returned no native object fails here with a
         * RuntimeException.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Static native factory, the one way the shown code obtains a new transformation, and what
         * Transformation3d.create returns.
         */
        public static native Transformation3d create();

        @Override
        public Vec3 getTranslation()
        {
            return native_getTranslation(this.nativeRef);
        }
        private native Vec3 native_getTranslation(long _nativeRef);

        /**
         * The Vec3 goes to native code as given; Java neither stores it nor checks it for null.
         */
        @Override
        public void setTranslation(Vec3 vec)
        {
            native_setTranslation(this.nativeRef, vec);
        }
        private native void native_setTranslation(long _nativeRef, Vec3 vec);

        @Override
        public Vec3 getRotation()
        {
            return native_getRotation(this.nativeRef);
        }
        private native Vec3 native_getRotation(long _nativeRef);

        @Override
        public void setRotation(Vec3 vec)
        {
            native_setRotation(this.nativeRef, vec);
        }
        private native void native_setRotation(long _nativeRef, Vec3 vec);

        @Override
        public Vec3 getScale()
        {
            return native_getScale(this.nativeRef);
        }
        private native Vec3 native_getScale(long _nativeRef);

        @Override
        public void setScale(Vec3 vec)
        {
            native_setScale(this.nativeRef, vec);
        }
        private native void native_setScale(long _nativeRef, Vec3 vec);

        /**
         * Returns the same transformation viewed as a Component, as built by the native side.
         */
        @Override
        public Component asComponent()
        {
            return native_asComponent(this.nativeRef);
        }
        private native Component native_asComponent(long _nativeRef);
    }

    Vec3 getTranslation();
    void setTranslation(Vec3 vec);
    Vec3 getRotation();
    void setRotation(Vec3 vec);
    Vec3 getScale();
    void setScale(Vec3 vec);

    /**
     * Lets callers create a transformation through the interface without naming CppProxy.
     */
    static Transformation3d create() {
        return CppProxy.create();
    }

    Component asComponent();
}
