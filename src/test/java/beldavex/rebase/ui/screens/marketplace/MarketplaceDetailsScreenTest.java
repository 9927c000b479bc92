/*
 * Tests MarketplaceDetailsScreen on the resync-community marketplace, served by one
 * MarketplaceStandIn for the whole class, with each test signing in its own user. open runs the
 * marketplace-details command for a slug, waits for the Details popup and returns the show output.
 * The checks read the screen, the messages captured by printed, and the service's stored JSON
 * through find. The tests cover likes, follows and reports, both install paths, how Import picks
 * its payload, which actions each role gets, editing details, and releasing a version.
 */
package beldavex.rebase.ui.screens.marketplace;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rescreen.Main;

class MarketplaceDetailsScreenTest {
    private static MarketplaceStandIn standIn;

    @BeforeAll
    static void start(@TempDir Path root) throws Exception {
        standIn = new MarketplaceStandIn(root);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    private static String open(String listing) throws Exception {
        Main.command("open marketplace-details resync-community/" + listing);
        return until("popup \"Details\"");
    }

    @Test
    void likeFollowAndReportChangeTheCountsAndAnswer() throws Exception {
        standIn.signIn("alice");
        open("welcome-flow");
        Main.command("click Like");
        // The like count goes from 1 to 2 and the follow count to 1, and the buttons switch to
        // Liked and Following.
        until("\"2 Likes\"");
        Main.command("click Follow");
        String shown = until("\"1 Follows\"");
        assertTrue(shown.contains("button \"Liked\"") && shown.contains("button \"Following\""), shown);
        Main.command("click Report");
        standIn.printed("SUCCESS Reported");
        // The report is stored against listing id l-welcome, with reporterId u1 for the signed-in
        // user.
        assertEquals("u1", standIn.find("reports", "targetId", "l-welcome").get("reporterId").getAsString());
    }

    @Test
    void installOpensTheArtifactLinkOrPullsAnExtensionOntoTheChosenServer() throws Exception {
        standIn.signIn("alice");
        open("server-toolkit");
        Main.command("click Install");
        // Server Toolkit has no extension to pull, so Install opens the version's download URL,
        // which is printed with a [browser] prefix.
        standIn.printed("[browser] http://127.0.0.1:" + standIn.service.port() + "/api/marketplaces/resync-community/listings/server-toolkit/versions/v-toolkit-1/download");
        open("auto-backup");
        Main.command("click Install");
        // Auto Backup opens a server chooser instead; the second Install confirms the preselected
        // server.
        assertTrue(until("popup \"Install Extension\"").contains("dropdown [Alice Survival]"));
        Main.command("click Install");
        standIn.printed("SUCCESS Install Started: auto-backup-1.2.0.jar pulled to /plugins.");
        JsonObject files = standIn.find("servers", "identifier", "a1b2c3d4").getAsJsonObject("files");
        // The pulled file is written into the chosen server's files map under /plugins, and its
        // content names the listing and version.
        assertTrue(files.getAsJsonObject("/plugins/auto-backup-1.2.0.jar").get("content").getAsString().contains("auto-backup 1.2.0"));
    }

    /** Version payload first, then the listing's; a payload that is no JSON fails; none opens the bundle link. */
    @Test
    void importTakesThePayloadFromVersionThenListingElseOpensTheBundle() throws Exception {
        standIn.signIn("alice");
        Path home = Rebase.get().getHome();
        open("welcome-flow");
        Main.command("click Import");
        standIn.printed("SUCCESS Imported");
        // Welcome Flow's payload is written to home as flow/welcome-flow.json, so the folder
        // depends on the listing type.
        assertEquals("{\"name\":\"Welcome\",\"steps\":[\"greet\",\"give-kit\"]}", Files.readString(home.resolve("flow/welcome-flow.json")));

        JsonObject listing = standIn.find("listings", "slug", "player-tab-list");
        JsonObject version = standIn.find("listingVersions", "id", "v-tablist-1");
        // find returns the stored objects, so these edits change what the service answers next.
        // Here the version metadata is not parseable, and Import falls back to the listing's
        // payloadJson instead of failing.
        listing.addProperty("metadataJson", "{\"payloadJson\":\"{\\\"from\\\":\\\"listing\\\"}\"}");
        version.addProperty("metadataJson", "{broken");
        open("player-tab-list");
        Main.command("click Import");
        standIn.printed("SUCCESS Imported");
        assertEquals("{\"from\":\"listing\"}", Files.readString(home.resolve("tab-list/player-tab-list.json")));

        // Now the version metadata parses and names a payload that is not JSON. Import reports a
        // failure instead of falling back to the listing.
        version.addProperty("metadataJson", "{\"payloadJson\":\"not json\"}");
        open("player-tab-list");
        Main.command("click Import");
        standIn.printed("ERROR Import Failed: Content was not applied.");

        // With no payload in either the listing or the version, and with a file attached to the
        // version, Import opens the download link like Install does.
        listing.add("metadataJson", null);
        version.addProperty("metadataJson", "{}");
        version.addProperty("fileMediaId", "m-toolkit");
        open("player-tab-list");
        Main.command("click Import");
        standIn.printed("[browser] http://127.0.0.1:" + standIn.service.port() + "/api/marketplaces/resync-community/listings/player-tab-list/versions/v-tablist-1/download");
    }

    /** Admins and the author manage a listing; other users and signed-out visitors do not. */
    @Test
    void onlyAdminsAndTheAuthorGetTheManageActions() throws Exception {
        for (String user : new String[]{"alice", "admin", "bob", null}) {
            standIn.signIn(user);
            String shown = open("server-toolkit");
            boolean manages = "alice".equals(user) || "admin".equals(user);
            assertEquals(manages, shown.contains("popup \"Manage\""), user);
            // The author gets only Manage; the admin gets both Manage and Admin.
            assertEquals("admin".equals(user), shown.contains("popup \"Admin\""), user);
        }
        Main.command("click Like");
        standIn.printed("WARN Login Required: Login to like.");
    }

    @Test
    void editDetailsSavesTheFormAndKeepsTheOtherFields() throws Exception {
        standIn.signIn("alice");
        open("server-toolkit");
        Main.command("click Edit Details");
        Main.command("type Summary Commands for busy admins");
        Main.command("click Save");
        standIn.printed("SUCCESS Saved: Details Updated");
        JsonObject listing = standIn.find("listings", "slug", "server-toolkit");
        // Only the summary changes; type and title keep their stored values.
        assertEquals("Commands for busy admins", listing.get("summary").getAsString());
        assertEquals("TOOL", listing.get("type").getAsString());
        assertEquals("Server Toolkit", listing.get("title").getAsString());
    }

    /** The popup offers local releases newest first (no snapshots) and ReSync releases newest first, and sends the picks. */
    @Test
    void releaseVersionAddsAPendingVersionWithTheChosenCompatibility() throws Exception {
        standIn.signIn("alice");
        Path versions = Rebase.get().getHome().resolve("versions");
        // Writes three version manifests into home/versions. The snapshot must not be offered, and
        // the two releases are ordered by releaseTime, which puts 1.21.4 before 1.21.1.
        for (String[] v : new String[][]{{"1.21.1", "release", "2024-08-08T12:24:45+00:00"}, {"1.21.4", "release", "2024-12-03T10:12:57+00:00"}, {"24w14a", "snapshot", "2024-04-03T00:00:00+00:00"}}) {
            Files.createDirectories(versions.resolve(v[0]));
            Files.writeString(versions.resolve(v[0]).resolve(v[0] + ".json"), "{\"id\":\"" + v[0] + "\",\"type\":\"" + v[1] + "\",\"releaseTime\":\"" + v[2] + "\"}");
        }
        open("server-toolkit");
        Main.command("click Release Version");
        // The ReSync releases arrive in the background; each Next shows what has arrived so far.
        String shown = "";
        // At most 50 Next clicks; this stops once the ReSync list shows 2.1.0.
        for (int i = 0; i < 50 && !shown.contains("dropdown (multi) [2.1.0]"); i++) {
            Main.command("click Next");
            shown = Main.command("show");
        }
        // The bracketed entry is preselected: 1.21.4 for Minecraft and 2.1.0 for ReSync.
        assertTrue(shown.contains("dropdown (multi) [1.21.4] | 1.21.1\n"), shown);
        assertTrue(shown.contains("dropdown (multi) [2.1.0] | 2.0.0 | 1.9.4\n"), shown);
        Main.command("click Submit");
        // Submitting without a version number only warns and stores nothing.
        standIn.printed("WARN Missing Version");
        Main.command("type Version 2.1.0");
        Main.command("type Changelog Faster");
        // In a multi dropdown, select toggles an entry. Selecting 1.21.1 adds it next to the
        // preselected 1.21.4, and selecting 2.1.0 removes it, which leaves resyncVersions empty.
        Main.command("select Minecraft 1.21.1");
        Main.command("select ReSync 2.1.0");
        Main.command("click Submit");
        standIn.printed("SUCCESS Version Submitted");
        JsonObject version = standIn.find("listingVersions", "version", "2.1.0");
        assertEquals("PENDING", version.get("status").getAsString());
        assertEquals("server", version.get("platform").getAsString());
        assertEquals(JsonParser.parseString("{\"minecraftVersions\":[\"1.21.4\",\"1.21.1\"],\"resyncVersions\":[]}"), JsonParser.parseString(version.get("compatibilityJson").getAsString()));
        // The version is saved as PENDING on the server platform, with no file attached.
        assertFalse(version.has("fileMediaId"));
    }
}
