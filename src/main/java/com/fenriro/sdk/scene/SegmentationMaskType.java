package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

/**
 * Kinds of segmentation masks; SegmentationMask.getMaskType returns one of these.
 */
@Keep
public enum SegmentationMaskType {
    /**
     * Represents the background area of the processed frame. */
    BACKGROUND,

    /**
     * Represents the hair area of the processed frame.
     */
    HAIR,

    /**
     * Represents the skin area of the processed frame. */
    SKIN,

    /**
     * Represents the lips area of the processed frame. */
    LIPS,

    /**
     * Represents the left eye area of the processed frame. */
    L_EYE,

    /**
     * Represents the right eye area of the processed frame. */
    R_EYE,

    /**
     * Represents the left eye pupil area of the processed frame. */
    L_EYE_PUPIL,

    /**
     * Represents the right eye pupil area of the processed frame. */
    R_EYE_PUPIL,

    /**
     * Represents the left eye corneosclera area of the processed frame. */
    L_EYE_CORNEOSCLERA,

    /**
     * Represents the right eye corneosclera area of the processed frame. */
    R_EYE_CORNEOSCLERA,

    /**
     * Represents the lips shining area of the processed frame. */
    LIPS_SHINING,

    /**
     * Represents the occlusion area of the processed frame. */
    OCCLUSION,

    /**
     * Represents the body area of the processed frame. */
    BODY,

    /**
     * Represents the hair strand area of the processed frame. */
    HAIR_STRAND,

    /**
     * Represents the neck area of the processed frame. */
    NECK,

    /**
     * Represents the neck smoothing area of the processed frame. */
    NECK_SMOOTHING,

    /**
     * Represents the skin smoothing area of the processed frame. */
    SKIN_SMOOTHING,

    /**
     * Represents the left eyebrow area of the processed frame. */
    L_BROW,

    /**
     * Represents the right eyebrow area of the processed frame. */
    R_BROW,

    /**
     * Represents the nails area of the processed frame. */
    NAILS,

    /**
     * Represents the face area of the processed frame. */
    FACE,
}
