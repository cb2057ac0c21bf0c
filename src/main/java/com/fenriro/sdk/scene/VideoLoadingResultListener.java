package com.fenriro.sdk.scene;

import androidx.annotation.Keep;

/** Implement this interface in order to get callback when video is loaded. */
@Keep
public interface VideoLoadingResultListener {
    /** This method will be called when video is loaded. */
    void onLoadingFinished(boolean success);
}
