/*
 * Checks the notification inbox against an in-process service, with each test choosing its own
 * user. The first test has admin reject one of alice's listings through the API. It then follows
 * the resulting notification to the listing and marks everything read, checking both the screen
 * and the service's state. The second test adds notifications straight into the service's state
 * and checks that Jump refuses targets it cannot open.
 */
package beldavex.rebase.ui.screens.notification;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn;
import beldavex.rescreen.Main;

class InboxScreenTest {
    /**
     * Created without a sign-in; every test signs in itself, which also clears the recorded
     * output.
     */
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
    void aReviewReachesTheAuthorsUnreadTabJumpOpensTheListingAndMarkAllMovesAllToRead() throws Exception {
        standIn.signIn("admin");
        // get() blocks until the review has finished, so the notification exists before alice's
        // inbox loads it.
        BeldaVex.getInstance().getApi().reviewMarketplaceListing("resync-community", "draft-scoreboard", "REJECTED", "Add a title").get();
        standIn.signIn("alice");
        Main.command("open inbox");
        assertTrue(until("Listing rejected").contains("Your listing Draft Scoreboard was reviewed: REJECTED. Add a title"));
        Main.command("click Jump");
        assertTrue(until("## Draft Scoreboard").contains("item \"REJECTED\""));
        Main.command("open inbox");
        // A second unread notification is listed besides the rejection; Mark Read has to clear
        // both.
        until("Feedback planned");
        Main.command("click Mark Read");
        until("message \"No Notifications\"");
        Main.command("tab Read");
        String read = until("Listing rejected");
        assertTrue(read.contains("Feedback planned"), read);
        // u1 is alice's user id, so every notification of hers in the service must be read, not
        // only the ones the screen listed.
        for (JsonElement notification : standIn.service.state.getAsJsonArray("notifications")) {
            if ("u1".equals(notification.getAsJsonObject().get("userId").getAsString())) assertTrue(notification.getAsJsonObject().get("read").getAsBoolean());
        }
    }

    /** Only a MARKETPLACE_LISTING action with a "marketplace/listing" target opens anything. */
    @Test
    void jumpRejectsTargetsThatAreNoMarketplaceListing() throws Exception {
        String[][] cases = {
                {"MARKETPLACE_LISTING", "welcome-flow", "ERROR Action Failed: Invalid Marketplace Target"},
                {"FEEDBACK_POST", "p1", "WARN Action Missing: No Jump Target"}};
        for (String[] jump : cases) {
            standIn.signIn("alice");
            // Marking the older notifications read leaves the injected one as the only unread
            // entry, so "click Jump" reaches its button.
            for (JsonElement old : standIn.service.state.getAsJsonArray("notifications")) old.getAsJsonObject().addProperty("read", true);
            JsonObject notification = new JsonObject();
            notification.addProperty("id", "n-" + jump[1]);
            notification.addProperty("userId", "u1");
            notification.addProperty("title", "Jump to " + jump[1]);
            notification.addProperty("read", false);
            notification.addProperty("actionType", jump[0]);
            notification.addProperty("actionTarget", jump[1]);
            standIn.service.state.getAsJsonArray("notifications").add(notification);
            Main.command("open inbox");
            until("Jump to " + jump[1]);
            Main.command("click Jump");
            // printed() waits for this case's message and returns everything printed since this
            // sign-in; that output must not show the details screen being opened.
            assertFalse(standIn.printed(jump[2]).contains("[screen] MarketplaceDetailsScreen"), jump[1]);
        }
    }
}
