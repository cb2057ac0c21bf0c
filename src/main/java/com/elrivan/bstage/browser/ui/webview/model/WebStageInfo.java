/*
 * Groups what a stage page reports about itself into one Serializable object: the stage's ids,
 * session and host, the logged-in user, and a corporation id. Each nested type also implements
 * Serializable, because Java serialization fails on any non-transient field whose type does not.
 */
package com.elrivan.bstage.browser.ui.webview.model;

import androidx.annotation.Keep;

import java.io.Serializable;

/** What the stage page tells the app about itself (`stageInfo` message): the stage, its user and its corporation. */
@Keep
public class WebStageInfo implements Serializable {
    /**
     * Starts as an empty StageInfo, so a newly built object has a stage whose fields are null
     * rather than no stage at all; user and corporationId start as null.
     */
    private StageInfo stageInfo = new StageInfo();
    private User user;
    private String corporationId;

    public StageInfo getStageInfo() { return stageInfo; }
    public User getUser() { return user; }
    public String getCorporationId() { return corporationId; }

    /**
     * Unlike User, its fields have setters, so the app can fill in or change a stage's values
     * itself.
     */
    @Keep
    public static class StageInfo implements Serializable {
        private String stageId;
        private String bid;
        private String sessionId;
        private String stageHost;

        public String getStageId() { return stageId; }
        public void setStageId(String stageId) { this.stageId = stageId; }
        public String getBid() { return bid; }
        public void setBid(String bid) { this.bid = bid; }
        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public String getStageHost() { return stageHost; }
        public void setStageHost(String stageHost) { this.stageHost = stageHost; }
    }

    /** The logged-in user of the stage. */
    @Keep
    public static class User implements Serializable {
        private String id;
        private String email;
        private String language;

        public String getId() { return id; }
        public String getEmail() { return email; }
        public String getLanguage() { return language; }
    }
}
