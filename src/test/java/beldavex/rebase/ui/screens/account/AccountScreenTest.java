/*
 * Signs in through MarketplaceStandIn, opens the account screen and checks the rendered profile.
 * It then signs in a user the service does not know and checks two things: the screen shows no
 * profile fields, and the token property has been removed from that user's config.properties.
 */
package beldavex.rebase.ui.screens.account;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn;
import beldavex.rescreen.Main;

class AccountScreenTest {

    @Test
    void showsTheSignedInAccountAndAnUnknownTokenIsDropped(@TempDir Path root) throws Exception {
        MarketplaceStandIn standIn = new MarketplaceStandIn(root);
        try {
            standIn.signIn("alice");
            Main.command("open account");
            assertTrue(until("# Alice Moreau").contains("**Username:** alice\n    | **Email:** alice@example.test"));
            standIn.signIn("gone");
            Main.command("open account");
            // until waits for the Account heading alone, because this user has no display name to
            // render.
            assertFalse(until("# Account").contains("**Username:**"));
            assertFalse(Files.readString(root.resolve("gone/config.properties")).contains("beldavex.token"));
        } finally {
            standIn.stop();
        }
    }
}
