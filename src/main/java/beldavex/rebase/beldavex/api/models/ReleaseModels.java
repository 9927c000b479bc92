package beldavex.rebase.beldavex.api.models;

/**
 * Gson models of the release list the service publishes.
 */
public class ReleaseModels {

    public static class Release {
        public String version;
        /**
         * ISO-8601 instant, so it sorts in time order as text.
         */
        public String createdAt;
    }
}
