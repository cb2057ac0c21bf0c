/*
 * Kinds of face trigger, one per tracked eye, mouth, brow or glasses state.
 */
package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

@Keep
public enum TriggerType {
    LEFT_EYE_STATUS, RIGHT_EYE_STATUS, SMILE_STATUS, MOUTH_STATUS, BROWS_RAISED_STATUS, BROWS_SHIFTED_STATUS, GLASSES_STATUS
}
