/*
 * Wraps a native instance of a mesh. It covers which Mesh it shows, which Material each named
 * sub-geometry uses, whether it is visible, and playback of a named animation with nanosecond
 * position, duration and time offset. Static create hands off to a native factory, and asComponent
 * and getPhysicsSimulator return related objects produced by native code. Every proxy method
 * passes the stored handle to a same-named native method. The handle is freed at most once,
 * through _djinni_private_destroy or finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Mesh instance */
@Keep
public interface MeshInstance {
    Mesh getMesh();

    void setMesh(Mesh mesh);

    Component asComponent();

    void animationPlay();
    /**
     * Selects an animation by name together with its AnimationMode. getAnimation and
     * getAnimationMode read those two values back.
     */
    void animationChange(String animation, AnimationMode mode);
    void animationPause();
    /**
     * The argument is a long named frame, whereas the position and duration getters report
     * nanoseconds. Converting between the two needs a frame rate, which this interface does not
     * expose.
     */
    void animationSeek(long frame);
    String getAnimation();
    AnimationMode getAnimationMode();
    long getAnimationPositionNs();
    long getAnimationDurationNs();
    boolean isAnimationPlaying();
    boolean isAnimationEnded();
    long getAnimationTimeOffsetNs();
    /**
     * The offset is a nanosecond long. The proxy names its parameter animationWorldOffsetNs, but
     * it is the same value and is passed straight through.
     */
    void setAnimationTimeOffsetNs(long timeOffsetNs);

    ArrayList<Material> getMaterials();

    Material getSubGeometryMaterial(String subName);

    void setSubGeometryMaterial(String subName, Material material);

    void setVisible(boolean value);

    boolean isVisible();

    /**
    * @return PhysicsSimulator
    */
    PhysicsSimulator getPhysicsSimulator();

    /**
     * Forwards to the native CppProxy.create, which takes no arguments. A mesh can then be given
     * with setMesh.
     */
    static MeshInstance create()
    {
        return CppProxy.create();
    }

    @Keep
    final class CppProxy implements MeshInstance
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle throws, so a MeshInstance proxy never starts out holding zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet lets only the first caller, explicit or finalizer, reach nativeDestroy.
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        private native Mesh native_getMesh(long _nativeRef);
        public Mesh getMesh()
        {
            return native_getMesh(this.nativeRef);
        }

        private native void native_setMesh(long _nativeRef, Mesh mesh);
        public void setMesh(Mesh mesh)
        {
            native_setMesh(this.nativeRef, mesh);
        }

        private native Component native_asComponent(long _nativeRef);
        public Component asComponent()
        {
            return native_asComponent(this.nativeRef);
        }

        private native void native_animationPlay(long _nativeRef);
        public void animationPlay()
        {
            native_animationPlay(this.nativeRef);
        }

        private native void native_animationChange(long _nativeRef, String animation, AnimationMode mode);
        public void animationChange(String animation, AnimationMode mode)
        {
            native_animationChange(this.nativeRef, animation, mode);
        }

        private native void native_animationPause(long _nativeRef);
        public void animationPause()
        {
            native_animationPause(this.nativeRef);
        }

        private native void native_animationSeek(long _nativeRef, long frame);
        public void animationSeek(long frame)
        {
            // The long passes straight through, with no range check on the Java side.
            native_animationSeek(this.nativeRef, frame);
        }

        private native String native_getAnimation(long _nativeRef);
        public String getAnimation()
        {
            return native_getAnimation(this.nativeRef);
        }

        private native AnimationMode native_getAnimationMode(long _nativeRef);
        public AnimationMode getAnimationMode()
        {
            return native_getAnimationMode(this.nativeRef);
        }

        private native long native_getAnimationPositionNs(long _nativeRef);
        /**
         * Position and duration are both nanosecond longs, so progress is position divided by
         * duration. For example, 500,000,000 of 2,000,000,000 ns is 25%.
         */
        public long getAnimationPositionNs()
        {
            return native_getAnimationPositionNs(this.nativeRef);
        }

        private native long native_getAnimationDurationNs(long _nativeRef);
        public long getAnimationDurationNs()
        {
            return native_getAnimationDurationNs(this.nativeRef);
        }

        private native boolean native_isAnimationPlaying(long _nativeRef);
        public boolean isAnimationPlaying()
        {
            return native_isAnimationPlaying(this.nativeRef);
        }

        private native boolean native_isAnimationEnded(long _nativeRef);
        public boolean isAnimationEnded()
        {
            return native_isAnimationEnded(this.nativeRef);
        }

        private native long native_getAnimationTimeOffsetNs(long _nativeRef);
        public long getAnimationTimeOffsetNs()
        {
            return native_getAnimationTimeOffsetNs(this.nativeRef);
        }

        private native void native_setAnimationTimeOffsetNs(long _nativeRef, long animationWorldOffsetNs);
        public void setAnimationTimeOffsetNs(long animationWorldOffsetNs)
        {
            native_setAnimationTimeOffsetNs(this.nativeRef, animationWorldOffsetNs);
        }

        private native ArrayList<Material> native_getMaterials(long _nativeRef);
        public ArrayList<Material> getMaterials()
        {
            return native_getMaterials(this.nativeRef);
        }

        private native Material native_getSubGeometryMaterial(long _nativeRef, String subName);
        public Material getSubGeometryMaterial(String subName)
        {
            // Looks up the material by sub-geometry name. setSubGeometryMaterial writes one under
            // the same name.
            return native_getSubGeometryMaterial(this.nativeRef, subName);
        }

        private native void native_setSubGeometryMaterial(long _nativeRef, String subName, Material material);
        public void setSubGeometryMaterial(String subName, Material material)
        {
            native_setSubGeometryMaterial(this.nativeRef, subName, material);
        }

        private native void native_setVisible(long _nativeRef, boolean value);
        public void setVisible(boolean value)
        {
            native_setVisible(this.nativeRef, value);
        }

        private native boolean native_isVisible(long _nativeRef);
        public boolean isVisible()
        {
            return native_isVisible(this.nativeRef);
        }

        private native PhysicsSimulator native_getPhysicsSimulator(long _nativeRef);
        public PhysicsSimulator getPhysicsSimulator()
        {
            // Fetches the simulator from native code on each call; the proxy keeps no field
            // referring to it.
            return native_getPhysicsSimulator(this.nativeRef);
        }

        public static native MeshInstance create();
    }
}
