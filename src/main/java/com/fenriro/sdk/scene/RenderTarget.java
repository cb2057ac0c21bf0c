/*
 * Wraps a native render target described by a size, a scale factor, a sample count and a set of
 * attached images, plus a name that this interface can read but not set. Width and height are
 * written together through setExtent and read back separately. Attachments are added and removed
 * one Image at a time and listed through getAttachments. CppProxy forwards each call to a native
 * method keyed by its handle and frees that native object at most once.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface RenderTarget {

    /**
     * Both dimensions go to the native side in one call, while reading them takes two calls,
     * getWidth and getHeight.
     */
    void setExtent(int width, int height);

    void setScale(float scale);

    void setSamplesCount(int count);

    /**
     * Attachments change one Image per call; getAttachments returns the whole set as an ArrayList.
     */
    void addAttachment(Image image);

    void removeAttachment(Image image);

    String getName();

    ArrayList<Image> getAttachments();

    int getWidth();

    int getHeight();

    float getScale();

    int getSamplesCount();

    /** @hide */
    @Keep
    final class CppProxy implements RenderTarget
    {
        /**
         * Handle of the native render target, passed first to every private native method below.
         */
        private final long nativeRef;
        /**
         * Guards nativeDestroy so it runs at most once per proxy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle fails construction at once instead of reaching a native call later.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Only the caller that flips the flag from false to true releases the native object;
            // every later call finds true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            // Collection of an undestroyed proxy goes through the same one-shot release.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setExtent(int width, int height)
        {
            native_setExtent(this.nativeRef, width, height);
        }
        private native void native_setExtent(long _nativeRef, int width, int height);

        @Override
        public void setScale(float scale)
        {
            native_setScale(this.nativeRef, scale);
        }
        private native void native_setScale(long _nativeRef, float scale);

        @Override
        public void setSamplesCount(int count)
        {
            native_setSamplesCount(this.nativeRef, count);
        }
        private native void native_setSamplesCount(long _nativeRef, int count);

        @Override
        public void addAttachment(Image image)
        {
            native_addAttachment(this.nativeRef, image);
        }
        private native void native_addAttachment(long _nativeRef, Image image);

        @Override
        public void removeAttachment(Image image)
        {
            native_removeAttachment(this.nativeRef, image);
        }
        private native void native_removeAttachment(long _nativeRef, Image image);

        @Override
        public String getName()
        {
            return native_getName(this.nativeRef);
        }
        private native String native_getName(long _nativeRef);

        @Override
        public ArrayList<Image> getAttachments()
        {
            return native_getAttachments(this.nativeRef);
        }
        private native ArrayList<Image> native_getAttachments(long _nativeRef);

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
        public float getScale()
        {
            return native_getScale(this.nativeRef);
        }
        private native float native_getScale(long _nativeRef);

        @Override
        public int getSamplesCount()
        {
            return native_getSamplesCount(this.nativeRef);
        }
        private native int native_getSamplesCount(long _nativeRef);
    }
}
