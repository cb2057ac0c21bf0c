package com.elrivan.bstage.browser.ui.webview.model;

import androidx.annotation.Keep;

/** The stage a login message comes from: its id, title and thumbnail. */
@Keep
public class StageInfoViewItem {
    private String stageId;
    private String title;
    private String thumbnail;

    public String getStageId() { return stageId; }
    public String getTitle() { return title; }
    public String getThumbnail() { return thumbnail; }
}
