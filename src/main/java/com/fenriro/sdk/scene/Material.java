/*
 * Gives access to a native material: its state, name, parameters, images bound to uniform names,
 * sampler names, geometry topology and shader source. Each CppProxy method forwards the stored
 * handle and its arguments to a same-named native method and returns what that method returns.
 * Lists such as getParameters, getImages and getSamplers therefore come straight from the native
 * call. Parameter objects are what addParameter, removeParameter and findParameter pass and
 * return. The handle is released at most once, by _djinni_private_destroy or by finalize.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Material {

    State getState();

    void setState(State state);

    String getName();

    /**
     * Lookup by name happens in native code, and the native method alone decides what comes back
     * for an unknown name.
     */
    Parameter findParameter(String name);

    void addParameter(Parameter p);

    void removeParameter(Parameter p);

    ArrayList<Parameter> getParameters();

    /**
     * Images are keyed by uniform name, and removeImage takes only that name, so from Java the
     * uniform string is what identifies a bound image.
     */
    void addImage(String uniform, Image image);

    void removeImage(String uniform);

    ArrayList<Image> getImages();

    void setTopology(GeometryTopology topology);

    ArrayList<String> getSamplers();

    GeometryTopology getCurrentTopology();

    ShaderSource getShaderSource();

    @Keep
    final class CppProxy implements Material {
        private final long nativeRef;
        /**
         * Flips to true on the first release and is never reset, which keeps nativeDestroy from
         * running twice for the same handle.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // Guards against wrapping a null native pointer: a zero handle throws before the field
            // is assigned.
            if (nativeRef == 0)
                throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        /**
         * Serves as the fallback for proxies that are never destroyed explicitly. The collector's
         * finalization releases the native object, and super.finalize runs afterwards.
         */
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        private native State native_getState(long _nativeRef);

        public State getState() {
            return native_getState(this.nativeRef);
        }

        private native void native_setState(long _nativeRef, State state);

        public void setState(State state) {
            native_setState(this.nativeRef, state);
        }

        private native String native_getName(long _nativeRef);

        public String getName() {
            return native_getName(this.nativeRef);
        }

        private native Parameter native_findParameter(long _nativeRef, String name);

        public Parameter findParameter(String name) {
            return native_findParameter(this.nativeRef, name);
        }

        private native void native_addParameter(long _nativeRef, Parameter p);

        public void addParameter(Parameter p) {
            native_addParameter(this.nativeRef, p);
        }

        private native void native_removeParameter(long _nativeRef, Parameter p);

        public void removeParameter(Parameter p) {
            native_removeParameter(this.nativeRef, p);
        }

        /**
         * Returns the list produced by the native method. addParameter and removeParameter, by
         * contrast, pass the Parameter object itself to native code rather than a name.
         */
        private native ArrayList<Parameter> native_getParameters(long _nativeRef);

        public ArrayList<Parameter> getParameters() {
            return native_getParameters(this.nativeRef);
        }

        private native void native_addImage(long _nativeRef, String uniform, Image image);

        public void addImage(String uniform, Image image) {
            native_addImage(this.nativeRef, uniform, image);
        }

        private native void native_removeImage(long _nativeRef, String uniform);

        public void removeImage(String uniform) {
            native_removeImage(this.nativeRef, uniform);
        }

        private native ArrayList<Image> native_getImages(long _nativeRef);

        public ArrayList<Image> getImages() {
            return native_getImages(this.nativeRef);
        }

        /**
         * Sets the topology. getCurrentTopology reads it back through a separate native call.
         */
        private native void native_setTopology(long _nativeRef, GeometryTopology topology);

        public void setTopology(GeometryTopology topology) {
            native_setTopology(this.nativeRef, topology);
        }

        private native ArrayList<String> native_getSamplers(long _nativeRef);

        public ArrayList<String> getSamplers() {
            return native_getSamplers(this.nativeRef);
        }

        private native GeometryTopology native_getCurrentTopology(long _nativeRef);

        public GeometryTopology getCurrentTopology() {
            return native_getCurrentTopology(this.nativeRef);
        }

        private native ShaderSource native_getShaderSource(long _nativeRef);

        public ShaderSource getShaderSource() {
            return native_getShaderSource(this.nativeRef);
        }
    }
}
