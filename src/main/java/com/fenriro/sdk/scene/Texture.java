/*
 * Java handle to a native texture offering tiling, filtering and mipmap switches, size and layer
 * queries, an Image view and three ways to load content: a file name, an int file descriptor or a
 * Resource. The nested CppProxy stores only a native reference and a released flag and forwards
 * each interface method, with the reference first, to a private native method of matching name,
 * returning whatever the native side reports. Freeing happens at most once, through
 * _djinni_private_destroy or finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Texture {
    /**
     * DO NOT USE CppProxy. DO NOT SUBCLASS THIS CLASS.
     */
    @Keep
    final class CppProxy implements Texture
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero reference is rejected with a RuntimeException, so every forwarded call receives a
         * nonzero reference.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy()
        {
            // The atomic getAndSet lets only the first of several destroy calls, explicit or from
            // finalize, reach nativeDestroy.
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }

        /**
         * Acts as a fallback for proxies never destroyed explicitly.
         */
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setTiling(boolean tiling)
        {
            native_setTiling(this.nativeRef, tiling);
        }
        private native void native_setTiling(long _nativeRef, boolean tiling);

        @Override
        public boolean getTiling()
        {
            return native_getTiling(this.nativeRef);
        }
        private native boolean native_getTiling(long _nativeRef);

        /**
         * The setter is named setFiltering while the matching getter is getFilteringMode, so the
         * two are paired by type, not by name.
         */
        @Override
        public void setFiltering(TextureFilteringMode mode)
        {
            native_setFiltering(this.nativeRef, mode);
        }
        private native void native_setFiltering(long _nativeRef, TextureFilteringMode mode);

        @Override
        public TextureFilteringMode getFilteringMode()
        {
            return native_getFilteringMode(this.nativeRef);
        }
        private native TextureFilteringMode native_getFilteringMode(long _nativeRef);

        @Override
        public void setMips(boolean mips)
        {
            native_setMips(this.nativeRef, mips);
        }
        private native void native_setMips(long _nativeRef, boolean mips);

        @Override
        public boolean hasMips()
        {
            return native_hasMips(this.nativeRef);
        }
        private native boolean native_hasMips(long _nativeRef);

        @Override
        public int getWidth()
        {
            return native_getWidth(this.nativeRef);
        }
        private native int native_getWidth(long _nativeRef);

        @Override
        public int getHeight()
        {
            return native_getHeight(this.nativeRef);
        }
        private native int native_getHeight(long _nativeRef);

        @Override
        public int getLayers()
        {
            return native_getLayers(this.nativeRef);
        }
        private native int native_getLayers(long _nativeRef);

        @Override
        public Image asImage()
        {
            return native_asImage(this.nativeRef);
        }
        private native Image native_asImage(long _nativeRef);

        @Override
        public void load(String file_name)
        {
            native_load(this.nativeRef, file_name);
        }
        private native void native_load(long _nativeRef, String file_name);

        /**
         * The int is passed to native code unchanged with no check in Java, unlike load, which
         * passes a file name string.
         */
        @Override
        public void loadByFd(int file_descriptor)
        {
            native_loadByFd(this.nativeRef, file_descriptor);
        }
        private native void native_loadByFd(long _nativeRef, int file_descriptor);

        /**
         * Resource is a third loading route beside a file name and a descriptor, also forwarded
         * unchanged.
         */
        @Override
        public void loadResource(Resource res)
        {
            native_loadResource(this.nativeRef, res);
        }
        private native void native_loadResource(long _nativeRef, Resource res);
    }

    void setTiling(boolean tiling);

    boolean getTiling();

    void setFiltering(TextureFilteringMode mode);

    TextureFilteringMode getFilteringMode();

    void setMips(boolean mips);

    boolean hasMips();

    int getWidth();

    int getHeight();

    int getLayers();

    Image asImage();

    void load(String file_name);

    void loadByFd(int file_descriptor);

    void loadResource(Resource res);

}
