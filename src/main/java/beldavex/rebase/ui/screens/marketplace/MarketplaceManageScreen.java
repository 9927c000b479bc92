/*
 * Manages one marketplace's listings. load shows a Loading label, calls browseControl for all
 * types with an empty query, and rebuilds the three-column container on the UI thread once results
 * arrive. A Publish button always comes first, followed by either a "No Listings" label or one
 * widget per listing, and clicking a listing opens MarketplaceReviewScreen.
 */
package beldavex.rebase.ui.screens.marketplace;

import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.marketplace.MarketplaceService;
import beldavex.rebase.ui.widgets.marketplace.MarketplaceListingWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconButton;

public class MarketplaceManageScreen extends ReScreen {
    private final Screen parent;
    private final String marketplaceSlug;
    private Container content;

    public MarketplaceManageScreen(Screen parent, String marketplaceSlug) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug;
    }

    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        header().addRight("reload.png", this::load, "Refresh");
        header().build();
        // There is no dropdown row here, so the container starts at y 36 and is height - 41 tall.
        content = createContainer("marketplaceManage", 5, 36, width - 10, height - 41);
        content.layout(new ManagedLayout()).padding(5).columns(3).scrolling(true);
        setActiveContainer(content);
        load();
    }

    private void load() {
        content.clearWidgets();
        content.addWidget(new IconButton.Builder().label("Loading").size(120, 20).animateElevation(false).build());
        MarketplaceService.getInstance().browseControl(marketplaceSlug, "ALL", "ALL", "", 0, 50).thenAccept(page -> ScreenManager.getInstance().execute(() -> {
            content.clearWidgets();
            // Publish is added before the results are checked, so it appears even when the
            // marketplace has no listings.
            content.addWidget(new IconButton.Builder().label("Publish").imagePath("plus.png").size(100, 20).onClick(() -> ScreenManager.getInstance().setScreen(new MarketplacePublishScreen(this, marketplaceSlug, null))).build());
            if (page == null || page.data == null || page.data.isEmpty()) {
                content.addWidget(new IconButton.Builder().label("No Listings").size(120, 20).animateElevation(false).build());
                return;
            }
            for (MarketplaceModels.Listing listing : page.data) {
                // Uses the same width rule as the browser: a third of the width minus 10, with a
                // floor of 200.
                content.addWidget(new MarketplaceListingWidget(Math.max(200, content.getEffectiveWidth() / 3 - 10), listing, () -> ScreenManager.getInstance().setScreen(new MarketplaceReviewScreen(this, marketplaceSlug, listing.slug, null)), true));
            }
        }));
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
