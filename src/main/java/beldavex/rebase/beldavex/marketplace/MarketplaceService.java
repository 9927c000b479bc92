package beldavex.rebase.beldavex.marketplace;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

/**
 * The screens' way to the marketplace API. Calls that take a refresh flag keep their last result
 * in memory and serve it again until a call asks to refresh. A like, follow or update drops what
 * is kept for that marketplace, since counts and fields have changed.
 */
public class MarketplaceService {
    private static final MarketplaceService INSTANCE = new MarketplaceService();

    /**
     * Keyed by marketplace slug, then call and arguments, e.g. "mp|listing|slug".
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public static MarketplaceService getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<List<MarketplaceModels.Marketplace>> getMarketplaces(boolean refresh) {
        return cached("|marketplaces", refresh, () -> api().getMarketplaces());
    }

    public CompletableFuture<MarketplaceModels.PageResponse<MarketplaceModels.Listing>> browse(String marketplaceSlug, String type, String query, int page, int size, boolean refresh) {
        return cached(marketplaceSlug + "|browse|" + type + "|" + query + "|" + page + "|" + size, refresh,
                () -> api().browseMarketplaceListings(marketplaceSlug, type, query, page, size));
    }

    public CompletableFuture<MarketplaceModels.PageResponse<MarketplaceModels.Listing>> browseControl(String marketplaceSlug, String status, String type, String query, int page, int size) {
        return api().browseMarketplaceControlListings(marketplaceSlug, status, type, query, page, size);
    }

    /**
     * The public listing. Fails when the service has none to show (e.g. not approved yet), so
     * callers can fall back to the control listing.
     */
    public CompletableFuture<MarketplaceModels.Listing> getListing(String marketplaceSlug, String listingSlug, boolean refresh) {
        return cached(marketplaceSlug + "|listing|" + listingSlug, refresh, () -> api().getMarketplaceListing(marketplaceSlug, listingSlug).thenApply(listing -> {
            if (listing == null) throw new IllegalStateException("Listing not found: " + listingSlug);
            return listing;
        }));
    }

    public CompletableFuture<MarketplaceModels.Listing> getControlListing(String marketplaceSlug, String listingSlug) {
        return api().getMarketplaceControlListing(marketplaceSlug, listingSlug);
    }

    public CompletableFuture<List<MarketplaceModels.Version>> getVersions(String marketplaceSlug, String listingSlug) {
        return api().getMarketplaceVersions(marketplaceSlug, listingSlug);
    }

    public CompletableFuture<List<MarketplaceModels.Version>> getControlVersions(String marketplaceSlug, String listingSlug) {
        return api().getMarketplaceControlVersions(marketplaceSlug, listingSlug);
    }

    public CompletableFuture<MarketplaceModels.ListingUserState> getUserState(String marketplaceSlug, String listingSlug, boolean refresh) {
        return cached(marketplaceSlug + "|state|" + listingSlug, refresh, () -> api().getMarketplaceUserState(marketplaceSlug, listingSlug));
    }

    public CompletableFuture<MarketplaceModels.ReactionState> setLike(String marketplaceSlug, String listingSlug, boolean enabled) {
        return changed(marketplaceSlug, api().likeMarketplaceListing(marketplaceSlug, listingSlug, enabled));
    }

    public CompletableFuture<MarketplaceModels.ReactionState> setFollow(String marketplaceSlug, String listingSlug, boolean enabled) {
        return changed(marketplaceSlug, api().followMarketplaceListing(marketplaceSlug, listingSlug, enabled));
    }

    /**
     * The download link of the newest approved stable version, for any platform.
     */
    public CompletableFuture<String> getLatestLink(String marketplaceSlug, String listingSlug) {
        return api().getLatestMarketplaceVersionLink(marketplaceSlug, listingSlug, "stable", "universal");
    }

    public CompletableFuture<MarketplaceModels.Listing> updateListing(String marketplaceSlug, String listingSlug, MarketplaceModels.ListingRequest request) {
        return changed(marketplaceSlug, api().updateMarketplaceListing(marketplaceSlug, listingSlug, request));
    }

    private BeldaVexApiClient api() {
        return BeldaVex.getInstance().getApi();
    }

    /**
     * Serves the kept value unless refresh is asked for or nothing is kept. A null or failed
     * result is not kept.
     */
    @SuppressWarnings("unchecked")
    private <T> CompletableFuture<T> cached(String key, boolean refresh, Supplier<CompletableFuture<T>> loader) {
        Object kept = cache.get(key);
        if (!refresh && kept != null) return CompletableFuture.completedFuture((T) kept);
        return loader.get().thenApply(value -> {
            if (value != null) cache.put(key, value);
            return value;
        });
    }

    private <T> CompletableFuture<T> changed(String marketplaceSlug, CompletableFuture<T> request) {
        return request.thenApply(value -> {
            cache.keySet().removeIf(key -> key.startsWith(marketplaceSlug + "|"));
            return value;
        });
    }
}
