/*
 * Exposes a physics simulator's settings to Java as calls that a native object carries out:
 * damping, gravity, bone space, per-name inverse mass, constraints between two names, sphere
 * colliders and a reset. CppProxy is the implementation. It holds one nonzero native handle and
 * passes it as the first argument of a matching private native method for each call. It releases
 * the native object at most once, either through an explicit _djinni_private_destroy call or when
 * the proxy is finalized. No setter returns a value, and the proxy keeps no copy of what was set,
 * only the handle and a destroyed flag.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface PhysicsSimulator {

    void setBonesInMvSpace(boolean bonesInMvSpace);

    void setDamping(float damping);

    void setGravity(Vec3 gravity);

    void setInvMass(String param1, float param2);

    void setConstraint(String param1, String param2, float param3);

    void setSphereCollider(int param1, Vec3 param2, float param3);

    void reset();

    /** @hide */
    @Keep
    final class CppProxy implements PhysicsSimulator
    {
        /**
         * Handle of the native object, fixed for the proxy's lifetime and passed to every native
         * call below.
         */
        private final long nativeRef;
        /**
         * Starts false and flips to true on the first destroy, so later destroy calls skip the
         * native release.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused up front, so no proxy is ever built that would forward zero
            // to the native methods.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet reads and sets the flag in one atomic step, so if two threads or the
            // finalizer race here only one of them sees false and calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setBonesInMvSpace(boolean bonesInMvSpace)
        {
            native_setBonesInMvSpace(this.nativeRef, bonesInMvSpace);
        }
        private native void native_setBonesInMvSpace(long _nativeRef, boolean bonesInMvSpace);

        @Override
        public void setDamping(float damping)
        {
            native_setDamping(this.nativeRef, damping);
        }
        private native void native_setDamping(long _nativeRef, float damping);

        @Override
        public void setGravity(Vec3 gravity)
        {
            native_setGravity(this.nativeRef, gravity);
        }
        private native void native_setGravity(long _nativeRef, Vec3 gravity);

        @Override
        public void setInvMass(String param1, float param2)
        {
            native_setInvMass(this.nativeRef, param1, param2);
        }
        private native void native_setInvMass(long _nativeRef, String param1, float param2);

        @Override
        public void setConstraint(String param1, String param2, float param3)
        {
            native_setConstraint(this.nativeRef, param1, param2, param3);
        }
        private native void native_setConstraint(long _nativeRef, String param1, String param2, float param3);

        @Override
        public void setSphereCollider(int param1, Vec3 param2, float param3)
        {
            native_setSphereCollider(this.nativeRef, param1, param2, param3);
        }
        private native void native_setSphereCollider(long _nativeRef, int param1, Vec3 param2, float param3);

        @Override
        public void reset()
        {
            native_reset(this.nativeRef);
        }
        private native void native_reset(long _nativeRef);
    }
}
