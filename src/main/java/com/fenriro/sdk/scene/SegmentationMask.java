/*
 * Wraps one native segmentation mask and offers an on/off switch, its SegmentationMaskType and an
 * Image view of it. CppProxy forwards each call with its native handle and frees the native object
 * at most once, either through an explicit destroy or at finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents one of the segmentation masks.
 */
@Keep
public interface SegmentationMask {

    /**
     * @return True if this mask is enabled in recognizer.
     */
    boolean isActive();

    /**
     * Enables/disables recognition of this mask type in recognizer. */
    void setActive(boolean active);

    /**
     * @return Type of this mask.
     */
    SegmentationMaskType getMaskType();

    /**
     * @return Mask represented in image format.
     */
    Image asImage();

    /** @hide */
    @Keep
    final class CppProxy implements SegmentationMask
    {
        /**
         * Native mask handle, passed as the first argument to each private native method below.
         */
        private final long nativeRef;
        /**
         * Starts false, and the first destroy sets it to true.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle fails construction, so isActive, setActive, getMaskType and asImage
            // never forward a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Only the call that flips the flag from false releases the native mask, so destroy
            // followed by finalize frees it once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            // A proxy dropped without an explicit destroy still has its native object freed here,
            // through the same guard.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public boolean isActive()
        {
            return native_isActive(this.nativeRef);
        }
        private native boolean native_isActive(long _nativeRef);

        @Override
        public void setActive(boolean active)
        {
            native_setActive(this.nativeRef, active);
        }
        private native void native_setActive(long _nativeRef, boolean active);

        @Override
        public SegmentationMaskType getMaskType()
        {
            return native_getMaskType(this.nativeRef);
        }
        private native SegmentationMaskType native_getMaskType(long _nativeRef);

        @Override
        public Image asImage()
        {
            return native_asImage(this.nativeRef);
        }
        private native Image native_asImage(long _nativeRef);
    }
}
