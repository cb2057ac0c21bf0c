/*
 * One log event of the circle part, sent as JSON: its type and action, where it happened ("to", in
 * which service), where the user came from, the stage's corporation, when, and the properties that
 * addProps merges in. The setters of the event's target chain; from and corporationId are plain
 * properties, since callers set them one at a time.
 */
package com.elrivan.bstage.browser.network.log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class SendData {
    private static final Gson GSON = new Gson();

    private String type;
    private String action;
    private String to;
    private String service;
    private String from;
    private String corporationId;
    private final long timestamp = System.currentTimeMillis();
    private final JsonObject props = new JsonObject();

    /** A custom action event named [action], e.g. "SCREEN_CAPTURE". */
    public SendData setTypeCustomAction(String action) {
        this.type = "CUSTOM_ACTION";
        this.action = action;
        return this;
    }

    /** A load event: something was shown or happened on a screen, e.g. an unstable network. */
    public SendData setTypeLoad() {
        this.type = "LOAD";
        return this;
    }

    /** The screen element or screen the event is about, e.g. "plusBtn". */
    public SendData setTo(String to) {
        this.to = to;
        return this;
    }

    /** The service the screen belongs to, e.g. "SPACE". */
    public SendData setService(String service) {
        this.service = service;
        return this;
    }

    /**
     * Merges the fields of [props] (an object, as Gson writes it, or a Map) into the event's
     * properties; a later value replaces an earlier one of the same name, and null fields are left
     * out.
     */
    public SendData addProps(Object props) {
        if (props == null) return this;
        JsonElement tree = props instanceof JsonElement ? (JsonElement) props : GSON.toJsonTree(props);
        if (tree.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
                this.props.add(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public String getType() { return type; }
    public String getAction() { return action; }
    public String getTo() { return to; }
    public String getService() { return service; }
    public long getTimestamp() { return timestamp; }
    public JsonObject getProps() { return props; }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getCorporationId() { return corporationId; }
    public void setCorporationId(String corporationId) { this.corporationId = corporationId; }

    public String toJson() { return GSON.toJson(this); }
}
