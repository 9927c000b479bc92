/*
 * Runs the MarketplaceService singleton against a MarketplaceStandIn that is started once for the
 * class and signed in before the test. The test edits the backing JSON state directly, then calls
 * with the refresh flag false and true. False must return the result kept from the last fetch,
 * while true fetches again and sees the edit. The single test is one ordered sequence, because
 * each step relies on what the earlier steps kept.
 */
package beldavex.rebase.beldavex.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn;

class MarketplaceServiceTest {
    /**
     * MP is the marketplace slug that every browse, listing and like call below uses.
     */
    private static final String MP = "resync-community";
    private static MarketplaceStandIn standIn;

    @BeforeAll
    static void start(@TempDir Path root) throws Exception {
        standIn = new MarketplaceStandIn(root);
        standIn.signIn("alice");
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void keptResultsAreServedUntilARefreshOrAChangeAndAHiddenListingFails() throws Exception {
        // The service is a singleton, so results kept by one call are what the later unrefreshed
        // calls return.
        MarketplaceService service = MarketplaceService.getInstance();
        assertEquals(2, service.getMarketplaces(true).get().size());
        JsonObject extra = new JsonObject();
        extra.addProperty("slug", "more");
        // Adding a third marketplace straight to the backing state leaves the kept list at two
        // until a refreshed call.
        standIn.service.state.getAsJsonArray("marketplaces").add(extra);
        assertEquals(2, service.getMarketplaces(false).get().size());
        assertEquals(3, service.getMarketplaces(true).get().size());

        // Size 10: a page of its own, not the one the browser screen keeps.
        assertEquals(4, service.browse(MP, "ALL", "", 0, 10, true).get().data.size());
        standIn.find("listings", "slug", "server-toolkit").addProperty("status", "PENDING");
        assertEquals(4, service.browse(MP, "ALL", "", 0, 10, false).get().data.size());
        assertEquals(3, service.browse(MP, "ALL", "", 0, 10, true).get().data.size());

        assertEquals(1, service.getListing(MP, "welcome-flow", true).get().likeCount);
        assertFalse(service.getUserState(MP, "welcome-flow", true).get().liked);
        // likeCount becomes 50 in the backing state. The kept listing still reads 1; setLike
        // returns 2, and the kept listing then reads 2, not 50. So a like updates the kept entry
        // from its own response rather than fetching again.
        standIn.find("listings", "slug", "welcome-flow").addProperty("likeCount", 50);
        assertEquals(1, service.getListing(MP, "welcome-flow", false).get().likeCount);
        assertEquals(2, service.setLike(MP, "welcome-flow", true).get().likes);
        assertEquals(2, service.getListing(MP, "welcome-flow", false).get().likeCount);
        assertTrue(service.getUserState(MP, "welcome-flow", false).get().liked);

        // A PENDING listing makes getListing fail its future, while getControlListing still
        // returns it with its status.
        assertThrows(ExecutionException.class, () -> service.getListing(MP, "draft-scoreboard", true).get());
        assertEquals("PENDING", service.getControlListing(MP, "draft-scoreboard").get().status);
    }
}
