/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    /**
     * The SDK exposes these through getters, not public fields.
     */
    public final String message;
    public final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
    }

    public static class Builder {
        private String message;
        private List<String> recipients;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
