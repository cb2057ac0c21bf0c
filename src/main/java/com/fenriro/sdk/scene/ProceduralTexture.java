/*
 * Wraps a native texture that takes a source image and reports which ProceduralAlgorithmType it
 * uses. A caller sets the source image and can read it back. The caller can also ask for the same
 * object as a CameraComposer, as a NeuroBeautificationProcessedTexture or as an Image. CppProxy
 * forwards each call to a native method keyed by its handle and frees the native object at most
 * once.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface ProceduralTexture {

    void setSrcImage(Image srcImage);

    Image getSrcImage();

    ProceduralAlgorithmType getAlgorithmType();

    CameraComposer asCameraComposer();

    NeuroBeautificationProcessedTexture asNeuroBeautificationProcessedTexture();

    Image asImage();

    /** @hide */
    @Keep
    final class CppProxy implements ProceduralTexture
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting a zero handle here lets each method below forward nativeRef without its
            // own check.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Only the call that flips the flag from false releases the native object, so an
            // explicit destroy followed by finalize frees it once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            // Runs the same guarded destroy when the proxy is collected, so a proxy never
            // destroyed by hand still releases its native object.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setSrcImage(Image srcImage)
        {
            native_setSrcImage(this.nativeRef, srcImage);
        }
        private native void native_setSrcImage(long _nativeRef, Image srcImage);

        @Override
        public Image getSrcImage()
        {
            return native_getSrcImage(this.nativeRef);
        }
        private native Image native_getSrcImage(long _nativeRef);

        @Override
        public ProceduralAlgorithmType getAlgorithmType()
        {
            return native_getAlgorithmType(this.nativeRef);
        }
        private native ProceduralAlgorithmType native_getAlgorithmType(long _nativeRef);

        @Override
        public CameraComposer asCameraComposer()
        {
            return native_asCameraComposer(this.nativeRef);
        }
        private native CameraComposer native_asCameraComposer(long _nativeRef);

        @Override
        public NeuroBeautificationProcessedTexture asNeuroBeautificationProcessedTexture()
        {
            return native_asNeuroBeautificationProcessedTexture(this.nativeRef);
        }
        private native NeuroBeautificationProcessedTexture native_asNeuroBeautificationProcessedTexture(long _nativeRef);

        @Override
        public Image asImage()
        {
            return native_asImage(this.nativeRef);
        }
        private native Image native_asImage(long _nativeRef);
    }
}
