package beldavex.rebase.beldavex.api.models;

/**
 * Feedback board and notification payloads of the service.
 */
public class FeedbackModels {

    public static class Channel {
        public String id;
        public String name;
    }

    public static class Category {
        public String id;
        public String name;
    }

    public static class Post {
        public String id;
        public String title;
        public String content;
        public String rating;
        public String status;
        /**
         * ISO-8601 instant.
         */
        public String createdAt;
        public UserSummary user;
    }

    public static class Comment {
        public String id;
        public String content;
        public String createdAt;
        public UserSummary user;
    }

    public static class Notification {
        public String id;
        public String title;
        public String content;
        public String createdAt;
        public boolean read;
        /**
         * What the notification links to, e.g. a marketplace listing; actionTarget names it.
         */
        public String actionType;
        public String actionTarget;
    }

    /**
     * The author of a post or comment.
     */
    public static class UserSummary {
        public String id;
        public String username;
        public String displayName;
        public String avatarUrl;
        public String role;

        /**
         * Falls back to the username when no display name is set.
         */
        public String getDisplayName() {
            return displayName != null && !displayName.isBlank() ? displayName : username;
        }
    }
}
