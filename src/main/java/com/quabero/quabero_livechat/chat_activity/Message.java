/*
 * Holds one chat row whose fields can only be set through the nested Builder, since the
 * constructor is private and the class has only getters.
 */
package com.quabero.quabero_livechat.chat_activity;

/**
 * One chat row. The type picks the row layout in MessagesAdapter: 0 outgoing message, 1 log,
 * 2 action, 3 incoming message.
 */
public class Message {

    private int type;
    private String username;
    private String message;
    private String cSessionId;

    private Message() {
    }

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public String getcSessionId() {
        return cSessionId;
    }

    /**
     * Takes the type up front and the other fields through chained calls, each of which returns
     * the same builder.
     */
    public static class Builder {
        private final int type;
        private String username;
        private String message;
        private String sessionId;

        public Builder(int type) {
            this.type = type;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        /**
         * Each call makes a new Message from the builder's current values; fields never set stay
         * null, and sessionId becomes the message's cSessionId.
         */
        public Message build() {
            Message message = new Message();
            message.type = type;
            message.username = username;
            message.message = this.message;
            message.cSessionId = sessionId;
            return message;
        }
    }
}
