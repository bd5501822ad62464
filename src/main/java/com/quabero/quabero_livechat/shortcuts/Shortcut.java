package com.quabero.quabero_livechat.shortcuts;

/**
 * One operator shortcut as the server sends it. The type is "global" or "private", and the owner
 * is "1" when the shortcut belongs to this agent.
 */
public class Shortcut {
    private String id;
    private String text;
    private String type;
    private String owner;

    public Shortcut(String id, String text, String type, String owner) {
        this.id = id;
        this.text = text;
        this.type = type;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getOwner() {
        return owner;
    }
}
