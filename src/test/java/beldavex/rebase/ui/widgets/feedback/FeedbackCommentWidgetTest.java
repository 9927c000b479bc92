/*
 * Checks that a feedback comment card keeps the height it measured at width 240 after one tick.
 */
package beldavex.rebase.ui.widgets.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import beldavex.rebase.beldavex.api.models.FeedbackModels;

class FeedbackCommentWidgetTest {

    @Test
    void cardHeightStaysTheSameAcrossWidthChangesAndTicks() {
        FeedbackModels.UserSummary user = new FeedbackModels.UserSummary();
        user.username = "alice";
        FeedbackCommentWidget card = new FeedbackCommentWidget(null, 300, user, "First line\n\nSecond paragraph", "2025-01-01T00:00:00Z", false, null);
        card.setWidth(240);
        int measured = card.getHeight();
        card.tick();
        assertEquals(measured, card.getHeight());
    }
}
