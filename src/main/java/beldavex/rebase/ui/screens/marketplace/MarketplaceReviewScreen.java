/*
 * Lets a moderator set a review status and note for a marketplace listing, or for one version of
 * it, and send the review through the API. submit picks the version review when a versionId is
 * present and the listing review when it is null or blank. Both paths marshal the result onto the
 * ScreenManager executor. A null result shows an error and leaves the screen open; any other
 * result shows success, runs the optional callback and returns to the parent screen.
 */
package beldavex.rebase.ui.screens.marketplace;

import java.util.List;
import java.util.function.Consumer;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class MarketplaceReviewScreen extends ReScreen {
    private final Screen parent;
    private final String marketplaceSlug;
    private final String listingSlug;
    private final String versionId;
    /**
     * Optional; it is called with true only after a successful review, and the screen never passes
     * false.
     */
    private final Consumer<Boolean> reviewCallback;
    private DropDownWidget<String> statusDropdown;
    private TextInputWidget noteInput;
    /**
     * Matches the dropdown's preselected item, so submitting without touching the dropdown sends
     * APPROVED.
     */
    private String status = "APPROVED";

    public MarketplaceReviewScreen(Screen parent, String marketplaceSlug, String listingSlug, String versionId) {
        this(parent, marketplaceSlug, listingSlug, versionId, null);
    }

    public MarketplaceReviewScreen(Screen parent, String marketplaceSlug, String listingSlug, String versionId, Consumer<Boolean> reviewCallback) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug;
        this.listingSlug = listingSlug;
        this.versionId = versionId;
        this.reviewCallback = reviewCallback;
    }

    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        header().addRight("checkmark.png", this::submit, "Review");
        header().build();
        Container form = createContainer("marketplaceReview", 5, 36, width - 10, height - 41);
        form.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        setActiveContainer(form);

        statusDropdown = new DropDownWidget.Builder(List.of("APPROVED", "REJECTED", "DEPRECATED", "YANKED", "SECURITY_YANKED", "ARCHIVED"))
                .selectedItem(status)
                .onSelectionChanged(value -> status = value)
                .size(180, 18)
                .build();
        noteInput = new TextInputWidget.Builder().placeholder("Review Note").build();
        form.addWidget(statusDropdown);
        form.addWidget(noteInput);
        form.addWidget(new IconButton.Builder()
                .label("Submit Review")
                .imagePath("checkmark.png")
                .size(140, 20)
                .onClick(this::submit)
                .build());
    }

    private void submit() {
        // A null or blank versionId switches to reviewing the whole listing instead of a single
        // version.
        if (versionId == null || versionId.isBlank()) {
            BeldaVex.getInstance().getApi().reviewMarketplaceListing(marketplaceSlug, listingSlug, status, noteInput.getText())
                    .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                        // A null result counts as a failed review; returning early keeps the
                        // screen open so the review can be retried.
                        if (result == null) { new Notification("Review Failed", "Listing was not reviewed.", Notification.Type.ERROR); return; }
                        new Notification("Reviewed", "Listing reviewed.", Notification.Type.SUCCESS);
                        // The callback runs before the parent screen is restored.
                        notifyReviewed();
                        closeScreen();
                    }));
            return;
        }
        BeldaVex.getInstance().getApi().reviewMarketplaceVersion(marketplaceSlug, listingSlug, versionId, status, noteInput.getText())
                .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                    if (result == null) { new Notification("Review Failed", "Version was not reviewed.", Notification.Type.ERROR); return; }
                    new Notification("Reviewed", "Version reviewed.", Notification.Type.SUCCESS);
                    notifyReviewed();
                    closeScreen();
                }));
    }

    private void notifyReviewed() {
        if (reviewCallback != null) {
            reviewCallback.accept(true);
        }
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
