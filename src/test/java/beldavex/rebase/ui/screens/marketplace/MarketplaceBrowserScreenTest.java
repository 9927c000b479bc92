/*
 * Tests MarketplaceBrowserScreen against one MarketplaceStandIn that is started and signed in once
 * for the whole class. cards pulls listing titles from the show output in render order, so each
 * assertion compares a whole ordered list. The tests cover search, type filters including the
 * fallback to the user's own listings, and selection mode, which hands the picked listings to a
 * callback.
 */
package beldavex.rebase.ui.screens.marketplace;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.ScreenManager;

class MarketplaceBrowserScreenTest {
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

    private static List<String> cards(String shown) {
        // Captures the quoted title after each MarketplaceListingWidget; results() yields the
        // matches in the order they appear.
        Matcher cards = Pattern.compile("MarketplaceListingWidget \"([^\"]+)\"").matcher(shown);
        return cards.results().map(m -> m.group(1)).toList();
    }

    @Test
    void searchFindsListingsAndAClickOpensTheirDetails() throws Exception {
        Main.command("open marketplace");
        assertEquals(List.of("Welcome Flow", "Player Tab List", "Auto Backup", "Server Toolkit"), cards(until("Server Toolkit")));
        Main.command("type Search Marketplace... toolkit");
        Main.command("key 257");
        // After the search is submitted, only the one matching card remains.
        assertEquals(List.of("Server Toolkit"), cards(until("Server Toolkit")));
        Main.command("click Server Toolkit");
        assertTrue(until("## Server Toolkit").contains("screen MarketplaceDetailsScreen"));
    }

    @Test
    void eachTypeLabelNarrowsToItsTypeAndAnEmptyPublicPageFallsBackToOwnListings() throws Exception {
        Main.command("open marketplace");
        until("Server Toolkit");
        for (Map.Entry<String, List<String>> entry : List.of(
                Map.entry("Flows", List.of("Welcome Flow")),
                Map.entry("Scoreboards", List.of("Draft Scoreboard")),
                Map.entry("All", List.of("Welcome Flow", "Player Tab List", "Auto Backup", "Server Toolkit")))) {
            Main.command("select " + entry.getKey());
            // until waits for the first expected title, and the label is used as the failure
            // message.
            assertEquals(entry.getValue(), cards(until(entry.getValue().getFirst())), entry.getKey());
        }
        Main.command("select Templates");
        // Templates has neither public nor own listings, so no cards are rendered and only No
        // Results shows.
        assertTrue(cards(until("No Results")).isEmpty());
        // The same label names the other marketplace, whose selector comes first.
        Main.command("select All");
        until("Server Toolkit");
        Main.command("select ReSync Extensions");
        // Chat Bridge is not among the four default cards, so this selector switches to another
        // marketplace's listings.
        assertEquals(List.of("Chat Bridge"), cards(until("Chat Bridge")));
    }

    @Test
    void selectionModeTogglesCardsAndHandsBackThePickedListingsInOrder() throws Exception {
        AtomicReference<List<MarketplaceModels.Listing>> picked = new AtomicReference<>();
        // Passing a consumer opens the screen in selection mode; picked is set only when Add
        // Selected hands the listings back.
        ScreenManager.getInstance().runAndWait(() -> ScreenManager.getInstance().setScreen(new MarketplaceBrowserScreen(null, picked::set)));
        until("Server Toolkit");
        Main.command("click Add Selected");
        // Pressing Add Selected with nothing picked only warns, and the loop below can still
        // select cards.
        standIn.printed("WARN No Listings Selected");
        // The second click on Welcome Flow deselects it, leaving Server Toolkit and Auto Backup
        // selected in the order they were clicked.
        for (String title : List.of("Welcome Flow", "Server Toolkit", "Welcome Flow", "Auto Backup")) Main.command("click " + title);
        String shown = Main.command("show");
        // With n "| Selected" markers, split yields n+1 pieces as long as text follows the last
        // marker, so 2 selected cards give 3 pieces.
        assertEquals(2, shown.split("\\| Selected").length - 1, shown);
        Main.command("click Add Selected");
        assertEquals(List.of("Server Toolkit", "Auto Backup"), picked.get().stream().map(listing -> listing.title).toList());
        // After handing back the listings, the screen closes and no screen remains.
        assertTrue(Main.command("show").contains("screen none"));
    }
}
