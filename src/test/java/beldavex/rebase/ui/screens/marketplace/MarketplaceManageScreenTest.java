/*
 * Tests the review flow on resync-community with one MarketplaceStandIn for the class. An admin
 * reviews a pending listing from the manage screen and then a version from its details, while a
 * review by another user is refused. Results are checked on the screen, in the printed messages,
 * and in the stored JSON through find.
 */
package beldavex.rebase.ui.screens.marketplace;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.Main;

class MarketplaceManageScreenTest {
    private static MarketplaceStandIn standIn;

    @BeforeAll
    static void start(@TempDir Path root) throws Exception {
        standIn = new MarketplaceStandIn(root);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void adminReviewsAListingFromManageAndAVersionFromItsDetails() throws Exception {
        standIn.signIn("admin");
        Main.command("open marketplace-manage resync-community");
        String shown = until("Draft Scoreboard");
        // The pending Draft Scoreboard is listed with a Publish button.
        assertTrue(shown.contains("| Scoreboard | PENDING") && shown.contains("button \"Publish\""), shown);
        Main.command("click Draft Scoreboard");
        Main.command("type Review Note Looks good");
        // No status is selected before submitting, and the listing still ends up APPROVED, so
        // approval is the default.
        Main.command("click Submit Review");
        standIn.printed("SUCCESS Reviewed: Listing reviewed.");
        assertTrue(until("| Scoreboard | APPROVED").contains("screen MarketplaceManageScreen"));
        // Approval notifies the listing's author u1, with a target of marketplace and slug joined
        // by a slash.
        JsonObject notification = standIn.find("notifications", "actionTarget", "resync-community/draft-scoreboard");
        assertEquals("u1", notification.get("userId").getAsString());
        assertEquals("MARKETPLACE_LISTING", notification.get("actionType").getAsString());

        Main.command("open marketplace-details resync-community/auto-backup");
        until("\"1.2.0 APPROVED\"");
        Main.command("click Review Version");
        Main.command("select YANKED");
        Main.command("click Submit Review");
        // Version 1.2.0 of Auto Backup goes from APPROVED to YANKED in the header, and the stored
        // version record agrees.
        until("\"1.2.0 YANKED\"");
        assertEquals("YANKED", standIn.find("listingVersions", "id", "v-backup-2").get("status").getAsString());
    }

    @Test
    void aRefusedReviewSaysSoAndStaysOpen() throws Exception {
        standIn.signIn("bob");
        Main.command("open marketplace-manage resync-community");
        until("Welcome Flow");
        Main.command("click Welcome Flow");
        Main.command("select REJECTED");
        Main.command("click Submit Review");
        // The refusal prints an error and no success message, the review screen stays open, and
        // the listing keeps its stored APPROVED status.
        String printed = standIn.printed("ERROR Review Failed: Listing was not reviewed.");
        assertFalse(printed.contains("Reviewed"), printed);
        assertTrue(Main.command("show").contains("screen MarketplaceReviewScreen"));
        assertEquals("APPROVED", standIn.find("listings", "slug", "welcome-flow").get("status").getAsString());
    }
}
