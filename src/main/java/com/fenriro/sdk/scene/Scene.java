/*
 * Gives Java access to a native scene. Through it a caller reaches the root entity, components
 * filtered by ComponentType, the camera, the asset manager and trigger statuses. Layers can be
 * added, removed, listed or looked up by name, a render list can be set, read or cleared, and
 * recognizer features can be switched on or off by FeatureId. CppProxy holds the scene's native
 * handle and forwards each call to a private native method that takes the handle first, so the
 * Java object stores no scene state of its own. The native object is released at most once, by an
 * explicit _djinni_private_destroy or by finalization.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

import com.fenriro.sdk.recognizer.FeatureId;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public interface Scene {

    /**
     * Entry point to the entity tree; createEntity is the other way to obtain an Entity from the
     * scene.
     */
    Entity getRoot();

    ArrayList<Component> getComponents(ComponentType type);

    /**
     * addLayer and removeLayer take the Layer object itself, while getLayer looks one up by name.
     */
    void addLayer(Layer layer);

    void removeLayer(Layer layer);

    void setName(String name);

    String getName();

    Camera getCamera();

    Entity createEntity(String name);

    ArrayList<Layer> getLayers();

    /**
     * Looks up a single layer by name, as opposed to getLayers, which lists them all; what comes
     * back for an unknown name is decided by the native side.
     */
    Layer getLayer(String name);

    AssetManager getAssetManager();

    /**
     * Takes the TriggerType to query and returns its status as a TriggerStatusType.
     */
    TriggerStatusType getTriggerStatus(TriggerType triggerType);

    void clearRenderList();

    /**
     * A RenderList made with RenderList.create can be handed to the scene here and read back with
     * getRenderList; clearRenderList is a separate native call.
     */
    void setRenderList(RenderList list);

    RenderList getRenderList();

    /**
     * Hands out a native value as a plain long; nothing in Java dereferences it, so its meaning
     * rests with the native code that reads it.
     */
    long getNativeContext();

    /**
     * Switches a recognizer feature on; disableRecognizerFeature is its counterpart and takes the
     * same FeatureId argument.
     */
    void enableRecognizerFeature(FeatureId id);

    void disableRecognizerFeature(FeatureId id);

    /** @hide */
    @Keep
    final class CppProxy implements Scene
    {
        /**
         * Native scene handle; every method below passes it as the first argument of its native
         * call.
         */
        private final long nativeRef;
        /**
         * Shared by explicit destroy and finalize, so the native scene is released only once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every native call below gets a nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet returns the old value and stores true atomically, so among racing destroy
            // calls only the one that saw false calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        public void finalize() throws Throwable
        {
            // Finalization reuses the guarded destroy, so a scene proxy that was already destroyed
            // by hand is not released a second time.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public Entity getRoot()
        {
            return native_getRoot(this.nativeRef);
        }
        private native Entity native_getRoot(long _nativeRef);

        @Override
        public ArrayList<Component> getComponents(ComponentType type)
        {
            return native_getComponents(this.nativeRef, type);
        }
        private native ArrayList<Component> native_getComponents(long _nativeRef, ComponentType type);

        @Override
        public void addLayer(Layer layer)
        {
            native_addLayer(this.nativeRef, layer);
        }
        private native void native_addLayer(long _nativeRef, Layer layer);

        @Override
        public void removeLayer(Layer layer)
        {
            native_removeLayer(this.nativeRef, layer);
        }
        private native void native_removeLayer(long _nativeRef, Layer layer);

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

        @Override
        public Camera getCamera()
        {
            return native_getCamera(this.nativeRef);
        }
        private native Camera native_getCamera(long _nativeRef);

        @Override
        public Entity createEntity(String name)
        {
            return native_createEntity(this.nativeRef, name);
        }
        private native Entity native_createEntity(long _nativeRef, String name);

        @Override
        public ArrayList<Layer> getLayers()
        {
            return native_getLayers(this.nativeRef);
        }
        private native ArrayList<Layer> native_getLayers(long _nativeRef);

        @Override
        public Layer getLayer(String name)
        {
            return native_getLayer(this.nativeRef, name);
        }
        private native Layer native_getLayer(long _nativeRef, String name);

        @Override
        public AssetManager getAssetManager()
        {
            return native_getAssetManager(this.nativeRef);
        }
        private native AssetManager native_getAssetManager(long _nativeRef);

        @Override
        public TriggerStatusType getTriggerStatus(TriggerType triggerType)
        {
            return native_getTriggerStatus(this.nativeRef, triggerType);
        }
        private native TriggerStatusType native_getTriggerStatus(long _nativeRef, TriggerType triggerType);

        @Override
        public void clearRenderList()
        {
            native_clearRenderList(this.nativeRef);
        }
        private native void native_clearRenderList(long _nativeRef);

        @Override
        public void setRenderList(RenderList list)
        {
            native_setRenderList(this.nativeRef, list);
        }
        private native void native_setRenderList(long _nativeRef, RenderList list);

        @Override
        public RenderList getRenderList()
        {
            return native_getRenderList(this.nativeRef);
        }
        private native RenderList native_getRenderList(long _nativeRef);

        @Override
        public long getNativeContext()
        {
            return native_getNativeContext(this.nativeRef);
        }
        private native long native_getNativeContext(long _nativeRef);

        @Override
        public void enableRecognizerFeature(FeatureId id) {
            native_enableRecognizerFeature(this.nativeRef, id);
        }
        private native void native_enableRecognizerFeature(long _nativeRef, FeatureId id);

        @Override
        public void disableRecognizerFeature(FeatureId id) {
            native_disableRecognizerFeature(this.nativeRef, id);
        }
        private native void native_disableRecognizerFeature(long _nativeRef, FeatureId id);
    }
}
