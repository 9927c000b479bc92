package beldavex.rebase.beldavex.marketplace;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

/**
 * Imports a content listing's payload into the app home: the payload JSON is saved as
 * home/&lt;content type folder&gt;/&lt;listing slug&gt;.json, e.g. home/tab-list/my-list.json.
 */
public class MarketplaceContentImportService {

    /**
     * True when the app runs with a home it can write to.
     */
    public static boolean canImport() {
        Rebase rebase = Rebase.get();
        return rebase != null && rebase.getHome() != null && Files.isWritable(rebase.getHome());
    }

    /**
     * Completes false when the payload is not strict JSON, the listing has no slug or the file
     * cannot be written; an existing file of the same listing is replaced.
     */
    public static CompletableFuture<Boolean> importContent(MarketplaceModels.Listing listing, MarketplaceModels.Version version, String payloadJson) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonElement payload = new GsonBuilder().setStrictness(Strictness.STRICT).create().fromJson(payloadJson, JsonElement.class);
                if (payload == null || listing == null || listing.slug == null || listing.slug.isBlank()) return false;
                Path folder = Rebase.get().getHome().resolve(folderFor(listing.type));
                Files.createDirectories(folder);
                Files.writeString(folder.resolve(listing.slug + ".json"), payloadJson);
                Rebase.get().log("Imported " + listing.slug + (version == null ? "" : " " + version.version) + " into " + folder);
                return true;
            } catch (Exception e) {
                Rebase.get().log("Import failed: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * "TAB_LIST" gives "tab-list"; a missing type gives "content".
     */
    private static String folderFor(String type) {
        return type == null || type.isBlank() ? "content" : type.toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
