/*
 * Holds one named, typed value of a native parameter, readable and writable as int, float, String,
 * Vec3, Vec4 and three matrix types, and created by name through a native factory. Each getter and
 * setter forwards the stored handle to a native method for that type. Which typed slot is
 * meaningful for a given parameter is therefore settled in native code, not here. Parameter
 * objects are what Material.addParameter and findParameter pass and return. The native object is
 * released at most once, via _djinni_private_destroy or finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Parameter {

    String getName();

    /**
     * Getters and setters come in pairs by type, for example setVector4 followed by getVector4. A
     * value is read back through the getter of the same type.
     */
    int getInteger();

    float getReal();

    String getString();

    Vec3 getVector3();

    Vec4 getVector4();

    /**
     * The three matrix shapes each have their own accessor. No generic getter or setter takes a
     * type argument.
     */
    Mat2x4 getMat2x4();

    Mat3x4 getMat3x4();

    Mat4x4 getMat4x4();

    /**
     * Every setter names its argument value, whatever its type. Only the declared type tells what is
     * being set.
     */
    void setInteger(int value);

    /**
     * The float is forwarded as is. An integer value goes through setInteger instead, since no
     * conversion happens on the Java side.
     */
    void setReal(float value);

    void setString(String value);

    void setVector3(Vec3 value);

    void setVector4(Vec4 value);

    void setMat2x4(Mat2x4 value);

    void setMat3x4(Mat3x4 value);

    void setMat4x4(Mat4x4 value);

    /**
     * Forwards the name to the native factory. Values are then given through the typed setters.
     */
    static Parameter create(String name) {
        return CppProxy.create(name);
    }

    @Keep
    final class CppProxy implements Parameter
    {
        /**
         * Native handle fixed at construction and passed as the first argument to every instance
         * native method below.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle throws a RuntimeException, so no Parameter proxy is built around a
            // missing native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The flag is set before nativeDestroy runs and never cleared, so repeated or
            // concurrent calls release the handle at most once.
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }
        /**
         * Releases the native object when the collector finalizes a proxy that was never destroyed
         * explicitly, then runs super.finalize.
         */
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

        private native int native_getInteger(long _nativeRef);
        public int getInteger()
        {
            return native_getInteger(this.nativeRef);
        }

        private native float native_getReal(long _nativeRef);
        public float getReal()
        {
            return native_getReal(this.nativeRef);
        }

        private native String native_getString(long _nativeRef);
        public String getString()
        {
            return native_getString(this.nativeRef);
        }

        private native Vec3 native_getVector3(long _nativeRef);
        public Vec3 getVector3()
        {
            return native_getVector3(this.nativeRef);
        }

        private native Vec4 native_getVector4(long _nativeRef);
        public Vec4 getVector4()
        {
            return native_getVector4(this.nativeRef);
        }

        private native Mat2x4 native_getMat2x4(long _nativeRef);
        public Mat2x4 getMat2x4()
        {
            return native_getMat2x4(this.nativeRef);
        }

        private native Mat3x4 native_getMat3x4(long _nativeRef);
        public Mat3x4 getMat3x4()
        {
            return native_getMat3x4(this.nativeRef);
        }

        private native Mat4x4 native_getMat4x4(long _nativeRef);
        public Mat4x4 getMat4x4()
        {
            return native_getMat4x4(this.nativeRef);
        }

        private native void native_setInteger(long _nativeRef, int value);
        public void setInteger(int value)
        {
            native_setInteger(this.nativeRef, value);
        }

        private native void native_setReal(long _nativeRef, float value);
        public void setReal(float value)
        {
            native_setReal(this.nativeRef, value);
        }

        private native void native_setString(long _nativeRef, String value);
        public void setString(String value)
        {
            native_setString(this.nativeRef, value);
        }

        private native void native_setVector3(long _nativeRef, Vec3 value);
        public void setVector3(Vec3 value)
        {
            native_setVector3(this.nativeRef, value);
        }

        private native void native_setVector4(long _nativeRef, Vec4 value);
        public void setVector4(Vec4 value)
        {
            native_setVector4(this.nativeRef, value);
        }

        private native void native_setMat2x4(long _nativeRef, Mat2x4 value);
        public void setMat2x4(Mat2x4 value)
        {
            native_setMat2x4(this.nativeRef, value);
        }

        private native void native_setMat3x4(long _nativeRef, Mat3x4 value);
        public void setMat3x4(Mat3x4 value)
        {
            native_setMat3x4(this.nativeRef, value);
        }

        private native void native_setMat4x4(long _nativeRef, Mat4x4 value);
        public void setMat4x4(Mat4x4 value)
        {
            native_setMat4x4(this.nativeRef, value);
        }

        /**
         * Native factory behind Parameter.create. It receives the name and returns the Parameter
         * that wraps the new native object.
         */
        public static native Parameter create(String name);
    }
}
