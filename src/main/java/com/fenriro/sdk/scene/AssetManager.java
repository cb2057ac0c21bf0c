/*
 * Declares the scene's asset factory and lookup operations, together with a proxy class that
 * carries them out in native code. Each create or find call on CppProxy passes the proxy's stored
 * native handle and the caller's arguments to a matching native method, then returns whatever that
 * method yields. The handle is set once in the constructor and must be non-zero. It is released at
 * most once, either by an explicit _djinni_private_destroy call or when the finalizer runs.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface AssetManager {

    /**
     * Create methods build a new asset from a resource path; the Java side adds no checks, so null
     * or empty paths reach native code as given.
     */
    AudioTrack createAudioTrack(String resourcePath);

    Mesh createDynamicMesh(String resourcePath, String name);

    Face createFace(String resourcePath);

    Hand createHand(String resourcePath);

    Image createImage(String resourcePath, ImageType imageType);

    Material createMaterial(String resourcePath, String name);

    Morphing createMorph(String resourcePath, MorphingType morphingType);

    Image createProceduralTexture(String resourcePath, ProceduralAlgorithmType proceduralAlgorithmType);

    /**
     * Takes only a name, unlike most creators here, which take a resource path.
     */
    RenderTarget createRenderTarget(String name);

    Resource createResource(String resourcePath);

    Image createSegmentationMask(String name, SegmentationMaskType segmentationMaskType);

    Mesh createStaticMesh(String resourcePath);

    /**
     * Find methods look up an existing asset by name instead of building one; native code decides
     * what comes back for an unknown name.
     */
    AudioTrack findAudioTrack(String name);

    Face findFace(String name);

    Hand findHand(String name);

    Image findImage(String name);

    Material findMaterial(String name);

    Mesh findMesh(String name);

    Morphing findMorph(String name);

    RenderTarget findRenderTarget(String name);

    /**
     * Sends a mesh and a name to native code and returns nothing, so the Java caller gets no
     * result from this call.
     */
    void uploadMeshData(Mesh mesh, String name);

    /**
     * Java proxy for a native asset manager object; it keeps the native handle and forwards each
     * interface call with it.
     */
    @Keep
    static final class CppProxy implements AssetManager {

        /**
         * Set by the first destroy call; getAndSet makes the release happen once, even if an
         * explicit destroy and the finalizer race.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Opaque native handle, fixed for the proxy's lifetime and passed as the first argument of
         * every native call.
         */
        private final long nativeRef;

        /**
         * Private, so other Java code cannot build proxies; a zero handle is rejected with a
         * RuntimeException before it is stored.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Releases the native object behind the handle; it is called only from
         * _djinni_private_destroy.
         */
        private native void nativeDestroy(long nativeRef);

        /**
         * Each native_ method takes the handle first, followed by the interface method's own
         * arguments in the same order.
         */
        private native AudioTrack native_createAudioTrack(long _nativeRef, String resourcePath);

        private native Mesh native_createDynamicMesh(long _nativeRef, String resourcePath, String name);

        private native Face native_createFace(long _nativeRef, String resourcePath);

        private native Hand native_createHand(long _nativeRef, String resourcePath);

        private native Image native_createImage(long _nativeRef, String resourcePath, ImageType imageType);

        private native Material native_createMaterial(long _nativeRef, String resourcePath, String name);

        private native Morphing native_createMorph(long _nativeRef, String resourcePath, MorphingType morphingType);

        private native Image native_createProceduralTexture(long _nativeRef, String resourcePath, ProceduralAlgorithmType proceduralAlgorithmType);

        private native RenderTarget native_createRenderTarget(long _nativeRef, String name);

        private native Resource native_createResource(long _nativeRef, String resourcePath);

        private native Image native_createSegmentationMask(long _nativeRef, String name, SegmentationMaskType segmentationMaskType);

        private native Mesh native_createStaticMesh(long _nativeRef, String resourcePath);

        private native AudioTrack native_findAudioTrack(long _nativeRef, String name);

        private native Face native_findFace(long _nativeRef, String name);

        private native Hand native_findHand(long _nativeRef, String name);

        private native Image native_findImage(long _nativeRef, String name);

        private native Material native_findMaterial(long _nativeRef, String name);

        private native Mesh native_findMesh(long _nativeRef, String name);

        private native Morphing native_findMorph(long _nativeRef, String name);

        private native RenderTarget native_findRenderTarget(long _nativeRef, String name);

        private native void native_uploadMeshData(long _nativeRef, Mesh mesh, String name);

        /**
         * Frees the native side once. The first caller flips destroyed from false to true and
         * calls nativeDestroy; every later call sees true and returns.
         */
        public void _djinni_private_destroy() {
            if (!destroyed.getAndSet(true)) nativeDestroy(nativeRef);
        }

        /**
         * Lets garbage collection release the native object when no explicit destroy happened. If
         * one already did, the flag makes this a no-op, and then the superclass finalizer runs.
         */
        @Override
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Pure delegation: the result is whatever the native call returns, with no caching or
         * conversion on the Java side.
         */
        @Override
        public AudioTrack createAudioTrack(String resourcePath) {
            return native_createAudioTrack(this.nativeRef, resourcePath);
        }

        @Override
        public Mesh createDynamicMesh(String resourcePath, String name) {
            return native_createDynamicMesh(this.nativeRef, resourcePath, name);
        }

        @Override
        public Face createFace(String resourcePath) {
            return native_createFace(this.nativeRef, resourcePath);
        }

        @Override
        public Hand createHand(String resourcePath) {
            return native_createHand(this.nativeRef, resourcePath);
        }

        @Override
        public Image createImage(String resourcePath, ImageType imageType) {
            return native_createImage(this.nativeRef, resourcePath, imageType);
        }

        @Override
        public Material createMaterial(String resourcePath, String name) {
            return native_createMaterial(this.nativeRef, resourcePath, name);
        }

        @Override
        public Morphing createMorph(String resourcePath, MorphingType morphingType) {
            return native_createMorph(this.nativeRef, resourcePath, morphingType);
        }

        @Override
        public Image createProceduralTexture(String resourcePath, ProceduralAlgorithmType proceduralAlgorithmType) {
            return native_createProceduralTexture(this.nativeRef, resourcePath, proceduralAlgorithmType);
        }

        @Override
        public RenderTarget createRenderTarget(String name) {
            return native_createRenderTarget(this.nativeRef, name);
        }

        @Override
        public Resource createResource(String resourcePath) {
            return native_createResource(this.nativeRef, resourcePath);
        }

        @Override
        public Image createSegmentationMask(String name, SegmentationMaskType segmentationMaskType) {
            return native_createSegmentationMask(this.nativeRef, name, segmentationMaskType);
        }

        @Override
        public Mesh createStaticMesh(String resourcePath) {
            return native_createStaticMesh(this.nativeRef, resourcePath);
        }

        @Override
        public AudioTrack findAudioTrack(String name) {
            return native_findAudioTrack(this.nativeRef, name);
        }

        @Override
        public Face findFace(String name) {
            return native_findFace(this.nativeRef, name);
        }

        @Override
        public Hand findHand(String name) {
            return native_findHand(this.nativeRef, name);
        }

        @Override
        public Image findImage(String name) {
            return native_findImage(this.nativeRef, name);
        }

        @Override
        public Material findMaterial(String name) {
            return native_findMaterial(this.nativeRef, name);
        }

        @Override
        public Mesh findMesh(String name) {
            return native_findMesh(this.nativeRef, name);
        }

        @Override
        public Morphing findMorph(String name) {
            return native_findMorph(this.nativeRef, name);
        }

        @Override
        public RenderTarget findRenderTarget(String name) {
            return native_findRenderTarget(this.nativeRef, name);
        }

        @Override
        public void uploadMeshData(Mesh mesh, String name) {
            native_uploadMeshData(this.nativeRef, mesh, name);
        }
    }
}
