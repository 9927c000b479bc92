/*
 * Drives the marketplace publish screen through the app's text commands against an in-process
 * service, signed in as alice once for the whole class. The first test goes from a warning on
 * empty fields and an error on an unusable image path to a submitted listing, then reads that
 * listing back from the service's state. The second builds the screen directly from a preset and
 * checks the derived slug and the stored first version.
 */
package beldavex.rebase.ui.screens.marketplace;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.ScreenManager;

class MarketplacePublishScreenTest {
    private static MarketplaceStandIn standIn;
    private static Path image;

    @BeforeAll
    static void start(@TempDir Path root) throws Exception {
        standIn = new MarketplaceStandIn(root);
        standIn.signIn("alice");
        // The name icon.png matters: it reappears as the alt text of the uploaded image in the
        // description checked at the end.
        image = Files.write(root.resolve("icon.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void publishWarnsOnMissingFieldsAndABadImagePathThenCreatesAttachesTheImageAndSubmits() throws Exception {
        Main.command("open marketplace");
        // Waits for the marketplace page to load before clicking Publish, since commands do not
        // wait for background loading.
        until("Server Toolkit");
        Main.command("click Publish");
        Main.command("click Submit");
        standIn.printed("WARN Missing Fields");
        Main.command("type Title Night Vision");
        Main.command("type Slug night-vision");
        Main.command("type Summary Night vision at dusk");
        // The embedded NUL character makes this text unusable as a file path, so the next submit
        // is expected to fail rather than to be accepted.
        Main.command("type Project Image bad\0path");
        Main.command("click Submit");
        standIn.printed("ERROR Submit Failed");
        Main.command("click Project Image");
        Main.command("pick " + image);
        Main.command("click Description");
        Main.command("type Markdown Description # Night");
        Main.command("click Upload Image");
        Main.command("pick " + image);
        // The link is built from service.port() because the service was started on port 0, so its
        // port changes from run to run.
        until("](http://127.0.0.1:" + standIn.service.port() + "/api/media/m-");
        // The console's click also matches a button's image path, so this presses the button drawn
        // with save.png.
        Main.command("click save.png");
        Main.command("click Submit");
        standIn.printed("SUCCESS Submitted");
        // A newly submitted listing is shown as awaiting review.
        assertTrue(until("## Night Vision").contains("item \"PENDING\""));

        JsonObject listing = standIn.find("listings", "slug", "night-vision");
        assertEquals("u1", listing.getAsJsonObject("author").get("id").getAsString());
        assertEquals("FLOW", listing.get("type").getAsString());
        String icon = listing.get("iconMediaId").getAsString();
        // The picked icon must also be the first media entry of the listing.
        assertEquals(icon, listing.getAsJsonArray("media").get(0).getAsJsonObject().get("mediaAssetId").getAsString());
        assertTrue(listing.get("description").getAsString().matches("# Night\n!\\[icon.png]\\(http://.*/api/media/m-[0-9a-f]+/download\\)"));
    }

    /** The slug comes from the preset title; the preset payload goes escaped into the metadata of a first version. */
    @Test
    void presetTitleMakesTheSlugAndThePresetPayloadBecomesTheFirstVersion() throws Exception {
        // The title "  My Cool Flow!  " becomes "my-cool-flow": the outer spaces are dropped, "!"
        // is removed, the inner spaces turn into hyphens and the text is lowercased.
        ScreenManager.getInstance().runAndWait(() -> ScreenManager.getInstance().setScreen(new MarketplacePublishScreen(null, null, "TAB_LIST", "  My Cool Flow!  ", "", null)));
        assertTrue(Main.command("show").contains("input \"Slug\" = \"my-cool-flow\""));
        // As text this reads {"header":"Say \"hi\"",<newline>"path":"C:\\tab"}, so quotes,
        // backslashes and a newline must all survive being nested inside metadataJson.
        String payload = "{\"header\":\"Say \\\"hi\\\"\",\n\"path\":\"C:\\\\tab\"}";
        ScreenManager.getInstance().runAndWait(() -> ScreenManager.getInstance().setScreen(new MarketplacePublishScreen(null, null, "TAB_LIST", "Quoted Tabs", "Tabs with quotes", payload)));
        Main.command("click Submit");
        standIn.printed("SUCCESS Submitted");
        JsonObject listing = standIn.find("listings", "slug", "quoted-tabs");
        assertEquals("resync-community", listing.get("marketplaceSlug").getAsString());
        JsonObject version = standIn.find("listingVersions", "listingId", listing.get("id").getAsString());
        assertEquals("PENDING", version.get("status").getAsString());
        // metadataJson is a string holding JSON, so it is parsed a second time before payloadJson
        // is compared character by character with the preset.
        JsonObject metadata = JsonParser.parseString(version.get("metadataJson").getAsString()).getAsJsonObject();
        assertEquals("tab_list", metadata.get("contentType").getAsString());
        assertEquals(payload, metadata.get("payloadJson").getAsString());
    }
}
