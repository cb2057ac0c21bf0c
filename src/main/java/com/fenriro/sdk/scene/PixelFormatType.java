package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

/**
 * This enum defines all possible pixel formats.
 */
@Keep
public enum PixelFormatType {
    /**
     * Channel *red*, format byte */
    R8,

    /**
     * Channel *red*, *green*, format byte */
    RG8,

    /**
     * Channels *red*, *green*, *blue*, format byte */
    RGB8,

    /**
     * Channels *red*, *green*, *blue*, *alpha*, format byte */
    RGBA8,

    /**
     * Channels *blue*, *green*, *red*, *alpha*, format byte */
    BGRA8,

    /**
     * Channel *red*, format half float */
    R16F,

    /**
     * Channel *red*, *green*, format half float */
    RG16F,

    /**
     * Channels *red*, *green*, *blue*, *alpha*, format half float */
    RGBA16F,

    /**
     * Channel *red*, format float */
    R32F,

    /**
     * Channels *red*, *green*, *blue*, *alpha*, format float */
    RGBA32F,

    /**
     * Channels *red*, *green*, *blue* with 10 bits each, *alpha* with 2 bits */
    RGB10A2,

    /**
     * Channel *depth*, format uint16 */
    DEPTH16,

    /**
     * Channel *depth*, format uint24 */
    DEPTH24,

    /**
     * Channel *depth*, format float */
    DEPTH32F,
}
