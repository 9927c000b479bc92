/*
 * Draws one marketplace listing as a 64px-high card with four text lines, 14px apart. The title
 * line falls back to the slug. Selection is set from outside and only changes the drawing: a
 * "Selected" tag and an accent border. The click handler is stored in the inherited action field.
 */
package beldavex.rebase.ui.widgets.marketplace;

import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.ui.screens.marketplace.MarketplaceDetailsScreen;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * A listing card: title, summary, type, the review status in control mode, and the download, like
 * and follow counts. A click runs the given action; a selected card gets an accent border.
 */
public class MarketplaceListingWidget extends AnimatedWidget {
    private final MarketplaceModels.Listing listing;
    private final boolean controlMode;
    private boolean selected;

    public MarketplaceListingWidget(int width, MarketplaceModels.Listing listing, Runnable onClick) {
        this(width, listing, onClick, false);
    }

    public MarketplaceListingWidget(int width, MarketplaceModels.Listing listing, Runnable onClick, boolean controlMode) {
        // A null or blank title shows the slug as the card's message.
        super(0, 0, width, 64, listing.title == null || listing.title.isBlank() ? listing.slug : listing.title);
        this.listing = listing;
        this.controlMode = controlMode;
        this.action = onClick;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public MarketplaceModels.Listing getListing() {
        return listing;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ctx.drawText(message, x + 6, y + 6, ThemeManager.getColor(ThemeColor.text), false);
        ctx.drawText(listing.summary, x + 6, y + 20, ThemeManager.getColor(ThemeColor.textDark), false);
        String type = MarketplaceDetailsScreen.formatType(listing.type);
        // In control mode the third line reads the formatted type, then " | ", then the listing's
        // status; otherwise it shows the type alone.
        ctx.drawText(controlMode ? type + " | " + listing.status : type, x + 6, y + 34, ThemeManager.getColor(ThemeColor.textDark), false);
        ctx.drawText(listing.downloadCount + " Downloads  " + listing.likeCount + " Likes  " + listing.followCount + " Follows", x + 6, y + 48, ThemeManager.getColor(ThemeColor.textDark), false);
        // The tag starts 54px to the left of the right edge, on the title line.
        if (selected) ctx.drawText("Selected", x + width - 54, y + 6, ThemeManager.getAccent("nice").color, false);
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
        // A selected card gets a 1px accent border in place of the default one.
        if (selected) ctx.fillBorder(x, y, x + width, y + height, 1, ThemeManager.getAccent("nice").color);
        else super.drawBorder(ctx);
    }
}
