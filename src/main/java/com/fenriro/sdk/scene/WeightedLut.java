/*
 * Java handle to a native lookup table that carries a float weight, loads from a file name or a
 * Resource, and can be viewed as an Image. The nested CppProxy forwards each interface method with
 * its native reference to a private native method and frees the native object at most once, by
 * explicit destroy or finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface WeightedLut {
    /**
     * DO NOT USE CppProxy. DO NOT SUBCLASS THIS CLASS.
     */
    @Keep
    final class CppProxy implements WeightedLut
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Rejects a zero reference with a RuntimeException.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Only the first caller to flip the flag reaches nativeDestroy.
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public float getWeight()
        {
            return native_getWeight(this.nativeRef);
        }
        private native float native_getWeight(long _nativeRef);

        /**
         * The weight goes to native code unchanged; Java checks no range.
         */
        @Override
        public void setWeight(float weight)
        {
            native_setWeight(this.nativeRef, weight);
        }
        private native void native_setWeight(long _nativeRef, float weight);

        @Override
        public void load(String file_name)
        {
            native_load(this.nativeRef, file_name);
        }
        private native void native_load(long _nativeRef, String file_name);

        @Override
        public void loadResource(Resource res)
        {
            native_loadResource(this.nativeRef, res);
        }
        private native void native_loadResource(long _nativeRef, Resource res);

        @Override
        public Image asImage()
        {
            return native_asImage(this.nativeRef);
        }
        private native Image native_asImage(long _nativeRef);
    }

    float getWeight();

    void setWeight(float weight);

    void load(String file_name);

    void loadResource(Resource res);

    Image asImage();
}
