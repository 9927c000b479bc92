/*
 * Drives the feedback screens with text commands, from channel to category to the post list, then
 * opens a post with its comments, where the signed-in user deletes their own comment. until from
 * MarketplaceStandIn blocks until the given text is rendered and returns the screen output.
 */
package beldavex.rebase.ui.screens.feedback;

import static beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.ui.screens.marketplace.MarketplaceStandIn;
import beldavex.rescreen.Main;

class FeedbackScreenTest {

    @Test
    void listsACategorysPostsOpensOneWithItsCommentsAndDeletesTheUsersOwn(@TempDir Path root) throws Exception {
        MarketplaceStandIn standIn = new MarketplaceStandIn(root);
        try {
            standIn.signIn("alice");
            Main.command("open feedback");
            until("Choose A Channel");
            Main.command("select Rebase");
            until("Choose A Category");
            Main.command("select Bug Reports");
            assertTrue(until("Inbox keeps read items").contains("Start fails without a message"));
            // The "under Unread" suffix picks the post in the Unread section, since the same title
            // can appear more than once.
            Main.command("click Inbox keeps read items under Unread");
            String post = until("Write A Comment");
            assertTrue(post.contains("Same here since the last update.") && post.contains("It happens after every Jump"), post);
            Main.command("click Alice Moreau");
            Main.command("click Delete This Comment");
            String shown = until("Write A Comment");
            // The delete finishes in the background, so this polls at most 50 times with 100 ms
            // waits, about five seconds, until the deleted comment's text is gone.
            for (int i = 0; i < 50 && shown.contains("every Jump"); i++) shown = Main.command("wait 100") + until("Write A Comment");
            assertFalse(shown.contains("every Jump"), shown);
            assertTrue(shown.contains("Same here since the last update."), shown);
            // The service state keeps two comments after the delete, and the other user's comment
            // is still rendered.
            assertEquals(2, standIn.service.state.getAsJsonArray("feedbackComments").size());
        } finally {
            standIn.stop();
        }
    }
}
