package beldavex.rebase.beldavex.api.models;

import java.util.List;

/**
 * Gson models of the marketplace API. Field names are the JSON names the service uses.
 */
public class MarketplaceModels {

    public static class Marketplace {
        public String slug;
        public String name;
    }

    /**
     * One page of a paged listing query.
     */
    public static class PageResponse<T> {
        public List<T> data;
    }

    public static class Listing {
        public String id;
        public String slug;
        public String marketplaceSlug;
        public String title;
        public String summary;
        public String description;
        /**
         * Enum-style listing type, e.g. "FLOW" or "RESYNC_EXTENSION".
         */
        public String type;
        /**
         * Review status: DRAFT, PENDING, APPROVED, REJECTED, ...
         */
        public String status;
        public String visibility;
        public String rights;
        public String tagsText;
        public String categoriesText;
        public String sourceUrl;
        public String docsUrl;
        public String iconMediaId;
        public String metadataJson;
        public long downloadCount;
        public int likeCount;
        public int followCount;
        /**
         * The user who created the listing.
         */
        public FeedbackModels.UserSummary author;
        /**
         * ISO-8601 instant.
         */
        public String updatedAt;
    }

    /**
     * Body of a listing create or update.
     */
    public static class ListingRequest {
        public String title;
        public String slug;
        public String summary;
        public String description;
        public String rights;
        public String type;
        public String visibility;
        public String tagsText;
        public String categoriesText;
        public String sourceUrl;
        public String docsUrl;
        public String iconMediaId;
        public String metadataJson;
    }

    /**
     * What the signed-in user has done with, and may do to, one listing.
     */
    public static class ListingUserState {
        public boolean liked;
        public boolean followed;
        public boolean owner;
        public boolean publisher;
        public boolean canManage;
    }

    public static class Version {
        public String id;
        public String version;
        public String status;
        public String channel;
        public String platform;
        public String changelog;
        public String fileName;
        public String metadataJson;
    }

    /**
     * An uploaded file, downloadable by id.
     */
    public static class MediaAsset {
        public String id;
    }

    /**
     * A media asset attached to a listing.
     */
    public static class ListingMedia {
    }

    /**
     * A listing's counts after a like or follow change.
     */
    public static class ReactionState {
        public int likes;
        public int follows;
    }

    public static class ManifestValidationResult {
    }

    public static class Report {
    }
}
