/*
 * Java handle to a native video source that loads from a path or an int file descriptor, reports
 * the outcome through a VideoLoadingResultListener, and exposes filtering, size, current video
 * name and rotation angle, plus Image and Media views. The nested CppProxy keeps only a native
 * reference and a released flag, forwarding each interface method with that reference to a private
 * native method of matching name. The native object is freed at most once through
 * _djinni_private_destroy or finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Video {
    /**
     * DO NOT USE CppProxy. DO NOT SUBCLASS THIS CLASS.
     */
    @Keep
    final class CppProxy implements Video
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero reference is refused with a RuntimeException before any native call can use it.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The atomic flag ensures that only the first destroy request, explicit or from
            // finalize, calls nativeDestroy.
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * The listener travels to native code with the path, so any onLoadingFinished result is
         * delivered from there; this method itself returns nothing about success.
         */
        @Override
        public void load(String path, VideoLoadingResultListener listener)
        {
            native_load(this.nativeRef, path, listener);
        }
        private native void native_load(long _nativeRef, String path, VideoLoadingResultListener listener);

        /**
         * Same as load but with a file descriptor; the int is forwarded unchanged without any
         * check in Java.
         */
        @Override
        public void loadByFd(int file_descriptor, VideoLoadingResultListener listener)
        {
            native_loadByFd(this.nativeRef, file_descriptor, listener);
        }
        private native void native_loadByFd(long _nativeRef, int file_descriptor, VideoLoadingResultListener listener);

        @Override
        public Image asImage()
        {
            return native_asImage(this.nativeRef);
        }
        private native Image native_asImage(long _nativeRef);

        @Override
        public Media asMedia()
        {
            return native_asMedia(this.nativeRef);
        }
        private native Media native_asMedia(long _nativeRef);

        /**
         * Named setFilteringMode here, while Texture uses setFiltering for the same enum.
         */
        @Override
        public void setFilteringMode(TextureFilteringMode filtering_mode)
        {
            native_setFilteringMode(this.nativeRef, filtering_mode);
        }
        private native void native_setFilteringMode(long _nativeRef, TextureFilteringMode filtering_mode);

        @Override
        public TextureFilteringMode getFilteringMode()
        {
            return native_getFilteringMode(this.nativeRef);
        }
        private native TextureFilteringMode native_getFilteringMode(long _nativeRef);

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
        public String getCurrentVideo()
        {
            return native_getCurrentVideo(this.nativeRef);
        }
        private native String native_getCurrentVideo(long _nativeRef);

        /**
         * Returns the float angle reported by native code; Java applies no conversion or range
         * check.
         */
        @Override
        public float getRotationAngle()
        {
            return native_getRotationAngle(this.nativeRef);
        }
        private native float native_getRotationAngle(long _nativeRef);
    }

    Image asImage();

    Media asMedia();

    void load(String path, VideoLoadingResultListener listener);

    void loadByFd(int file_descriptor, VideoLoadingResultListener listener);

    void setFilteringMode(TextureFilteringMode filtering_mode);

    TextureFilteringMode getFilteringMode();

    int getWidth();

    int getHeight();

    String getCurrentVideo();

    float getRotationAngle();
}
