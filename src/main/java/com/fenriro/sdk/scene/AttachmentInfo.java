/*
 * Holds an immutable set of attachment settings: load and store behaviour, pixel format, clear
 * color and whether to generate mipmaps. The fields are final and package-visible, are set only in
 * the constructor, and are read back through getters or printed by toString.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public final class AttachmentInfo {

    final AttachmentLoadOp loadBehaviour;
    final AttachmentStoreOp storeBehaviour;
    final PixelFormatType format;
    final Vec4 clearColor;
    final boolean generateMipmaps;

    public AttachmentInfo(
            AttachmentLoadOp loadBehaviour,
            AttachmentStoreOp storeBehaviour,
            PixelFormatType format,
            Vec4 clearColor,
            boolean generateMipmaps) {
        // Stores each argument as given, with no null checks; clearColor keeps the caller's Vec4
        // reference.
        this.loadBehaviour = loadBehaviour;
        this.storeBehaviour = storeBehaviour;
        this.format = format;
        this.clearColor = clearColor;
        this.generateMipmaps = generateMipmaps;
    }

    public Vec4 getClearColor() {
        return clearColor;
    }

    public PixelFormatType getFormat() {
        return format;
    }

    public boolean getGenerateMipmaps() {
        return generateMipmaps;
    }

    public AttachmentLoadOp getLoadBehaviour() {
        return loadBehaviour;
    }

    public AttachmentStoreOp getStoreBehaviour() {
        return storeBehaviour;
    }

    @Override
    public String toString() {
        return "AttachmentInfo{" +
                "loadBehaviour=" + loadBehaviour +
                ",storeBehaviour=" + storeBehaviour +
                ",format=" + format +
                ",clearColor=" + clearColor +
                ",generateMipmaps=" + generateMipmaps +
                "}";
    }
}
