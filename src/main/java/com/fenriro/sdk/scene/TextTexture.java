/*
 * Java handle to a native text texture, whose nested CppProxy holds a native reference and
 * forwards each interface method, with that reference first, to a private native method of
 * matching name. Java keeps no text, font or size state of its own, only the handle and a released
 * flag. The native object is freed once, either by an explicit _djinni_private_destroy call or
 * when the proxy is finalized.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/** Texture that contains 2D text data. */
@Keep
public interface TextTexture {
    /**
     * DO NOT USE CppProxy. DO NOT SUBCLASS THIS CLASS.
     */
    @Keep
    final class CppProxy implements TextTexture
    {
        private final long nativeRef;
        /**
         * Records that the handle was released, so the native destroy runs at most once even if
         * explicit destruction and finalization both occur or race on different threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, so no Java code outside this class can make a proxy, and a zero reference fails
         * here with a RuntimeException instead of being stored.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet flips the flag and returns its old value in one atomic step: the first
            // caller sees false and frees the native object, and every later caller sees true and
            // skips it.
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native object during garbage collection if no one destroyed it explicitly;
         * after an explicit destroy the flag is already set and nothing is freed twice.
         */
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public String getText()
        {
            return native_getText(this.nativeRef);
        }
        private native String native_getText(long _nativeRef);

        @Override
        public void setText(String text)
        {
            native_setText(this.nativeRef, text);
        }
        private native void native_setText(long _nativeRef, String text);

        @Override
        public String getFont()
        {
            return native_getFont(this.nativeRef);
        }
        private native String native_getFont(long _nativeRef);

        @Override
        public void setFont(String font)
        {
            native_setFont(this.nativeRef, font);
        }
        private native void native_setFont(long _nativeRef, String font);

        @Override
        public int getWidth()
        {
            return native_getWidth(this.nativeRef);
        }
        private native int native_getWidth(long _nativeRef);

        @Override
        public void setWidth(int width)
        {
            native_setWidth(this.nativeRef, width);
        }
        private native void native_setWidth(long _nativeRef, int width);

        @Override
        public int getHeight()
        {
            return native_getHeight(this.nativeRef);
        }
        private native int native_getHeight(long _nativeRef);

        @Override
        public void setHeight(int height)
        {
            native_setHeight(this.nativeRef, height);
        }
        private native void native_setHeight(long _nativeRef, int height);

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

    String getText();

    void setText(String text);

    String getFont();

    void setFont(String font);

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    void loadResource(Resource res);

    Image asImage();
}
