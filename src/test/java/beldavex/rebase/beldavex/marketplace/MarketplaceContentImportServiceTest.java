/*
 * Checks that importing marketplace content writes the raw JSON text to home/<type
 * folder>/<slug>.json. The folder comes from the listing type: TAB_LIST goes to tab-list, and a
 * null type goes to content. Import completes with false, rather than failing the future, when the
 * text is not strict JSON, when it is empty, or when a regular file sits where the type folder
 * should be.
 */
package beldavex.rebase.beldavex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

class MarketplaceContentImportServiceTest {

    @Test
    void importSavesStrictJsonInTheTypeFolderAndFailsOnBadPayloadOrBlockedFolder(@TempDir Path home) throws Exception {
        new Rebase(home);
        assertTrue(MarketplaceContentImportService.canImport());
        MarketplaceModels.Listing listing = new MarketplaceModels.Listing();
        listing.slug = "tabs";
        listing.type = "TAB_LIST";
        assertTrue(MarketplaceContentImportService.importContent(listing, null, "{\"a\":[1]}").get());
        // The file holds exactly the given text, so the import writes the payload as it is rather
        // than reformatting it.
        assertEquals("{\"a\":[1]}", Files.readString(home.resolve("tab-list/tabs.json")));
        listing.type = null;
        assertTrue(MarketplaceContentImportService.importContent(listing, null, "[]").get());
        assertTrue(Files.isRegularFile(home.resolve("content/tabs.json")));

        // {a:1} has an unquoted key, which a lenient JSON parser would accept, so passing it shows
        // the import parses strictly.
        for (String bad : new String[]{"{a:1}", ""}) {
            assertFalse(MarketplaceContentImportService.importContent(listing, null, bad).get(), bad);
        }
        // A plain file at home/flow takes the path that a FLOW listing's folder would need.
        Files.writeString(home.resolve("flow"), "a file where the folder goes");
        listing.type = "FLOW";
        assertFalse(MarketplaceContentImportService.importContent(listing, null, "{}").get());
    }
}
