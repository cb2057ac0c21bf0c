/*
 * Declares read and write access to a render attachment's settings: size, pixel format, filtering,
 * clear color and type. It also declares a proxy that applies these settings in native code.
 * CppProxy holds a non-zero native handle and passes it, with the caller's value, to one native
 * method per interface method. The handle is released once, by an explicit _djinni_private_destroy
 * call or by the finalizer, whichever comes first.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Attachment {

    /**
     * Returns the attachment viewed as an Image, as produced by native code.
     */
    Image asImage();

    /**
     * Reading counterpart of setType; the interface has no getType.
     */
    AttachmentType getAttachmentType();

    Vec4 getClearColor();

    TextureFilteringMode getFilteringMode();

    PixelFormatType getFormat();

    int getHeight();

    /**
     * getInfo and setInfo exchange an AttachmentInfo, which bundles load and store behaviour,
     * format, clear color and a mipmap flag in one value.
     */
    AttachmentInfo getInfo();

    int getWidth();

    void setClearColor(Vec4 vec4);

    void setFilteringMode(TextureFilteringMode textureFilteringMode);

    void setFormat(PixelFormatType pixelFormatType);

    /**
     * Width and height are plain ints; the Java side accepts zero or negative values and passes
     * them through unchanged.
     */
    void setHeight(int height);

    void setInfo(AttachmentInfo attachmentInfo);

    void setType(AttachmentType attachmentType);

    void setWidth(int width);

    /**
     * Keeps the native handle for one attachment and forwards every getter and setter through it.
     */
    @Keep
    static final class CppProxy implements Attachment {

        /**
         * Guards nativeDestroy so it runs once: getAndSet returns the old value, so only the first
         * caller sees false.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // A zero handle is refused with a RuntimeException, so every constructed proxy holds a
            // non-zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        private native Image native_asImage(long _nativeRef);

        private native AttachmentType native_getAttachmentType(long _nativeRef);

        private native Vec4 native_getClearColor(long _nativeRef);

        private native TextureFilteringMode native_getFilteringMode(long _nativeRef);

        private native PixelFormatType native_getFormat(long _nativeRef);

        private native int native_getHeight(long _nativeRef);

        private native AttachmentInfo native_getInfo(long _nativeRef);

        private native int native_getWidth(long _nativeRef);

        private native void native_setClearColor(long _nativeRef, Vec4 vec4);

        private native void native_setFilteringMode(long _nativeRef, TextureFilteringMode textureFilteringMode);

        private native void native_setFormat(long _nativeRef, PixelFormatType pixelFormatType);

        private native void native_setHeight(long _nativeRef, int height);

        private native void native_setInfo(long _nativeRef, AttachmentInfo attachmentInfo);

        private native void native_setType(long _nativeRef, AttachmentType attachmentType);

        private native void native_setWidth(long _nativeRef, int width);

        public void _djinni_private_destroy() {
            if (!destroyed.getAndSet(true)) nativeDestroy(nativeRef);
        }

        /**
         * Frees the native attachment at collection time if no explicit destroy ran; the flag
         * keeps it from being freed twice.
         */
        @Override
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Each override passes this.nativeRef and its own arguments on, and returns the native
         * result as is.
         */
        @Override
        public Image asImage() {
            return native_asImage(this.nativeRef);
        }

        @Override
        public AttachmentType getAttachmentType() {
            return native_getAttachmentType(this.nativeRef);
        }

        @Override
        public Vec4 getClearColor() {
            return native_getClearColor(this.nativeRef);
        }

        @Override
        public TextureFilteringMode getFilteringMode() {
            return native_getFilteringMode(this.nativeRef);
        }

        @Override
        public PixelFormatType getFormat() {
            return native_getFormat(this.nativeRef);
        }

        @Override
        public int getHeight() {
            return native_getHeight(this.nativeRef);
        }

        @Override
        public AttachmentInfo getInfo() {
            return native_getInfo(this.nativeRef);
        }

        @Override
        public int getWidth() {
            return native_getWidth(this.nativeRef);
        }

        @Override
        public void setClearColor(Vec4 vec4) {
            native_setClearColor(this.nativeRef, vec4);
        }

        @Override
        public void setFilteringMode(TextureFilteringMode textureFilteringMode) {
            native_setFilteringMode(this.nativeRef, textureFilteringMode);
        }

        @Override
        public void setFormat(PixelFormatType pixelFormatType) {
            native_setFormat(this.nativeRef, pixelFormatType);
        }

        @Override
        public void setHeight(int height) {
            native_setHeight(this.nativeRef, height);
        }

        @Override
        public void setInfo(AttachmentInfo attachmentInfo) {
            native_setInfo(this.nativeRef, attachmentInfo);
        }

        @Override
        public void setType(AttachmentType attachmentType) {
            native_setType(this.nativeRef, attachmentType);
        }

        @Override
        public void setWidth(int width) {
            native_setWidth(this.nativeRef, width);
        }
    }
}
