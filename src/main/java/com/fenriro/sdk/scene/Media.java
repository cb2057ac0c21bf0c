/*
 * Controls playback of a native media object: looping, a start and end position, and play, pause,
 * resume and stop. Each call forwards the proxy's handle to a matching native method. Playback
 * state therefore lives in native code, and isPlaying reports it from there. The handle is
 * released at most once, through _djinni_private_destroy or finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/**
   Media instance
 */
@Keep
public interface Media {

    boolean isLooped();

    void setLooped(boolean looped);

    boolean isPlaying();

    /**
     * Positions are plain floats passed through unchanged, with no check on the Java side that the
     * start lies before the end.
     */
    float getStartPosition();

    void setStartPosition(float position);

    float getEndPosition();

    void setEndPosition(float position);

    void play();

    void pause();

    void resume();

    void stop();

    @Keep
    final class CppProxy implements Media
    {
        private final long nativeRef;
        /**
         * Shared between the explicit destroy call and finalize. Whichever of the two runs first
         * performs the release, and the other finds the flag already true.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle means there is no native object, so construction fails with a
            // RuntimeException instead of producing a proxy that would pass zero to native calls.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }
        /**
         * Releases the native object when the collector finalizes a proxy that was not destroyed
         * explicitly; the shared flag makes this a no-op otherwise.
         */
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        private native boolean native_isLooped(long _nativeRef);
        public boolean isLooped()
        {
            return native_isLooped(this.nativeRef);
        }

        private native void native_setLooped(long _nativeRef, boolean looped);
        public void setLooped(boolean looped)
        {
            native_setLooped(this.nativeRef, looped);
        }

        private native boolean native_isPlaying(long _nativeRef);
        public boolean isPlaying()
        {
            return native_isPlaying(this.nativeRef);
        }

        private native float native_getStartPosition(long _nativeRef);
        public float getStartPosition()
        {
            return native_getStartPosition(this.nativeRef);
        }

        private native void native_setStartPosition(long _nativeRef, float position);
        public void setStartPosition(float position)
        {
            // The value is forwarded as is. setEndPosition works the same way through its own
            // native method.
            native_setStartPosition(this.nativeRef, position);
        }

        private native float native_getEndPosition(long _nativeRef);
        public float getEndPosition()
        {
            return native_getEndPosition(this.nativeRef);
        }

        private native void native_setEndPosition(long _nativeRef, float position);
        public void setEndPosition(float position)
        {
            native_setEndPosition(this.nativeRef, position);
        }

        private native void native_play(long _nativeRef);
        public void play()
        {
            native_play(this.nativeRef);
        }

        private native void native_pause(long _nativeRef);
        public void pause()
        {
            native_pause(this.nativeRef);
        }

        private native void native_resume(long _nativeRef);
        public void resume()
        {
            native_resume(this.nativeRef);
        }

        private native void native_stop(long _nativeRef);
        public void stop()
        {
            native_stop(this.nativeRef);
        }
    }
}
