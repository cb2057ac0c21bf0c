/*
 * Switches a native processed-texture effect on or off, and reads or replaces its settings as
 * string-to-string pairs. Each proxy call forwards the stored handle to a matching native method.
 * The native object is released at most once, by _djinni_private_destroy or finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface NeuroBeautificationProcessedTexture {

    boolean isActive();

    void setActive(boolean active);

    /**
     * Settings travel as a HashMap of strings, so numeric values have to be written as text. Which
     * keys are accepted is decided in native code.
     */
    HashMap<String, String> getParameters();

    void setParameters(HashMap<String, String> params);

    @Keep
    final class CppProxy implements NeuroBeautificationProcessedTexture {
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
            // The atomic flag lets only the first release call reach nativeDestroy.
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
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

        private native HashMap<String, String> native_getParameters(long _nativeRef);
        public HashMap<String, String> getParameters()
        {
            return native_getParameters(this.nativeRef);
        }

        private native void native_setParameters(long _nativeRef, HashMap<String, String> settings);
        /**
         * The interface names this argument params and the proxy names it settings. It is the same
         * map, passed whole to native code.
         */
        public void setParameters(HashMap<String, String> settings)
        {
            native_setParameters(this.nativeRef, settings);
        }
    }
}
