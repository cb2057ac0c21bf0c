/*
 * Wraps a native list of render tasks, each added from a Layer, a RenderTarget and a list of
 * sub-geometry names. The static create makes one through a native factory. addTask returns an
 * int, and the getTask readers each take an int taskIndex. getTasksCount and clear work on the
 * list as a whole. All state lives in the native object behind CppProxy, which forwards every call
 * with its handle and releases that object at most once.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface RenderList {

    RenderTarget getTaskTarget(int taskIndex);

    Layer getTaskLayer(int taskIndex);

    ArrayList<String> getTaskSubGeometries(int taskIndex);

    /**
     * Returns a long although the getTask readers take an int index, so using the count directly
     * as an index needs a cast to int.
     */
    long getTasksCount();

    /**
     * The layer, the target and the sub-geometry names go to the native side in a single call.
     */
    int addTask(Layer layer, RenderTarget target, ArrayList<String> subgeometries);

    void clear();

    void setName(String name);

    String getName();

    /**
     * Static factory that hands name to the native CppProxy.create and returns the proxy it gives
     * back.
     */
    static RenderList create(String name) {
        return CppProxy.create(name);
    }

    /** @hide */
    @Keep
    final class CppProxy implements RenderList
    {
        /**
         * Native handle shared by every forwarding method, and by nativeDestroy when the proxy is
         * released.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so every forwarding call below passes a nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes the release one-shot: an explicit destroy followed by finalize, or
            // two racing threads, call nativeDestroy only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public RenderTarget getTaskTarget(int taskIndex)
        {
            return native_getTaskTarget(this.nativeRef, taskIndex);
        }
        private native RenderTarget native_getTaskTarget(long _nativeRef, int taskIndex);

        @Override
        public Layer getTaskLayer(int taskIndex)
        {
            return native_getTaskLayer(this.nativeRef, taskIndex);
        }
        private native Layer native_getTaskLayer(long _nativeRef, int taskIndex);

        @Override
        public ArrayList<String> getTaskSubGeometries(int taskIndex)
        {
            return native_getTaskSubGeometries(this.nativeRef, taskIndex);
        }
        private native ArrayList<String> native_getTaskSubGeometries(long _nativeRef, int taskIndex);

        @Override
        public long getTasksCount()
        {
            return native_getTasksCount(this.nativeRef);
        }
        private native long native_getTasksCount(long _nativeRef);

        @Override
        public int addTask(Layer layer, RenderTarget target, ArrayList<String> subgeometries)
        {
            return native_addTask(this.nativeRef, layer, target, subgeometries);
        }
        private native int native_addTask(long _nativeRef, Layer layer, RenderTarget target, ArrayList<String> subgeometries);

        @Override
        public void clear()
        {
            native_clear(this.nativeRef);
        }
        private native void native_clear(long _nativeRef);

        @Override
        public void setName(String name)
        {
            native_setName(this.nativeRef, name);
        }
        private native void native_setName(long _nativeRef, String name);

        @Override
        public String getName()
        {
            return native_getName(this.nativeRef);
        }
        private native String native_getName(long _nativeRef);

        public static native RenderList create(String name);
    }
}
