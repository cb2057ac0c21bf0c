package com.elrivan.bstage.browser.ui.main.model;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A stage the user keeps ("My Stage"): its page and, once the user has logged in there, its tokens, and the circle room
 * or circle that a pending action opens. Screens pass it on in their intents.
 */
@Keep
public class BookMarkViewItem implements Serializable {
    private final int id;
    private final String stageId;
    private final String url;
    private final String title;
    private String directUrl;
    private String accessToken;
    private Long accessTokenExpiresAt;
    private String roomId;
    private String circleId;
    private String notificationPushId;
    private String notificationEventType;

    public BookMarkViewItem(int id, String stageId, String url, String title) {
        this.id = id;
        this.stageId = stageId;
        this.url = url;
        this.title = title;
    }

    public int getId() { return id; }
    public String getStageId() { return stageId; }
    public String getUrl() { return url; }
    public String getTitle() { return title; }

    /** The page to open instead of [getUrl], when one is set. */
    public String getDirectUrl() { return directUrl; }
    public void setDirectUrl(String directUrl) { this.directUrl = directUrl; }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    /** When the access token expires (epoch millis); null when unknown. */
    public void setAccessTokenExpiresAt(Long accessTokenExpiresAt) { this.accessTokenExpiresAt = accessTokenExpiresAt; }

    /** Whether the access token has expired; null when there is no token or its expiry is unknown. */
    public Boolean isAccessTokenExpires() {
        if (accessToken == null || accessTokenExpiresAt == null) return null;
        return System.currentTimeMillis() >= accessTokenExpiresAt;
    }

    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }
    public String getCircleId() { return circleId; }
    public void setCircleId(String circleId) { this.circleId = circleId; }
    public String getNotificationPushId() { return notificationPushId; }
    public void setNotificationPushId(String notificationPushId) { this.notificationPushId = notificationPushId; }
    public String getNotificationEventType() { return notificationEventType; }
    public void setNotificationEventType(String notificationEventType) { this.notificationEventType = notificationEventType; }

    public BookMarkViewItem copy() {
        BookMarkViewItem copy = new BookMarkViewItem(id, stageId, url, title);
        copy.directUrl = directUrl;
        copy.accessToken = accessToken;
        copy.accessTokenExpiresAt = accessTokenExpiresAt;
        copy.roomId = roomId;
        copy.circleId = circleId;
        copy.notificationPushId = notificationPushId;
        copy.notificationEventType = notificationEventType;
        return copy;
    }
}
