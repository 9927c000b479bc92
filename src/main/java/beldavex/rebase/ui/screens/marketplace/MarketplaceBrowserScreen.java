/*
 * Browses marketplace listings in a three-column scrolling container, with dropdowns for
 * marketplace and type and a header search field. init builds the header, the container and the
 * type dropdown, then loadMarketplaces fetches the marketplaces and builds the marketplace
 * dropdown with the first one chosen. It then calls loadListings, which uses browse, or uses
 * browseControl directly for admins. An empty browse result falls back to browseControl for
 * signed-in users. Every async result is applied through ScreenManager.execute. When built with a
 * callback, the screen runs in selection mode: clicks toggle listings in selectedListings, and the
 * checkmark returns them and closes.
 */
package beldavex.rebase.ui.screens.marketplace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.marketplace.MarketplaceService;
import beldavex.rebase.ui.widgets.marketplace.MarketplaceListingWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.util.Notification;

public class MarketplaceBrowserScreen extends ReScreen {
    private final Screen parent;
    private Container listingsContainer;
    private DropDownWidget<String> marketplaceSelector;
    private DropDownWidget<String> typeSelector;
    private SearchMode searchMode;
    private List<MarketplaceModels.Marketplace> marketplaces = new ArrayList<>();
    /**
     * Used until marketplaces arrive; then it is replaced by the first marketplace's slug.
     */
    private String marketplaceSlug = "resync-extensions";
    /**
     * Holds the API value mapped by selectType, not the dropdown label.
     */
    private String type = "ALL";
    private String query = "";
    /**
     * Blocks overlapping loads. A search, type or marketplace change made while a request is
     * pending is dropped rather than queued.
     */
    private boolean loading;
    private final boolean selectionMode;
    private final Consumer<List<MarketplaceModels.Listing>> selectionCallback;
    /**
     * Keyed by listing id. Insertion order is kept, so the callback receives listings in the order
     * they were selected.
     */
    private final Map<String, MarketplaceModels.Listing> selectedListings = new LinkedHashMap<>();

    /** Opens the browser without selection */
    public MarketplaceBrowserScreen(Screen parent) {
        this(parent, null);
    }

    /** Opens a browser that can pass selected listings back to the caller */
    public MarketplaceBrowserScreen(Screen parent, Consumer<List<MarketplaceModels.Listing>> selectionCallback) {
        this.parent = parent;
        this.selectionCallback = selectionCallback;
        this.selectionMode = selectionCallback != null;
    }

    public String getDesktopAppId() {
        return "marketplace";
    }

    public String getDesktopAppTitle() {
        return "Marketplace";
    }

    public String getDesktopAppIconPath() {
        return "download.png";
    }

    @Override
    public void init() {
        super.init();
        // The close button is shown only outside desktop mode, the checkmark only in selection
        // mode and Publish only outside selection mode.
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        if (selectionMode) {
            header().addRight("checkmark.png", this::finishSelection, "Add Selected");
        }
        header().addRight("reload.png", () -> loadMarketplaces(true), "Refresh");
        if (!selectionMode) {
            header().addRight("plus.png", this::openPublish, "Publish");
        }
        searchMode = new SearchMode(false);
        searchMode.setPlaceholder("Search Marketplace...");
        // Enter stores the query and reloads listings with refresh set to true.
        searchMode.setOnSearchEnter(value -> {
            query = value;
            loadListings(true);
        });
        header().setSearchMode(searchMode, true);
        header().build();

        // The container starts at y 60, below the dropdown row at y 36; height - 65 leaves a
        // 5-pixel margin at the bottom.
        listingsContainer = createContainer("marketplaceListings", 5, 60, width - 10, height - 65);
        listingsContainer.layout(new ManagedLayout()).padding(5).columns(3).scrolling(true);
        setActiveContainer(listingsContainer);

        typeSelector = new DropDownWidget.Builder(List.of("All", "ReSync Extensions", "Flows", "UIs", "Tab Lists", "Scoreboards", "Custom Content", "Templates", "Tools"))
                .size(140, 18)
                .selectedItem("All")
                .onSelectionChanged(this::selectType)
                .animateElevation(false)
                .build();
        addDrawableChild(typeSelector).setPriority(100);
        updatePositions();
        loadMarketplaces(false);
    }

    private void loadMarketplaces(boolean refresh) {
        // Results are applied inside ScreenManager.execute, and a null result is treated as an
        // empty list.
        MarketplaceService.getInstance().getMarketplaces(refresh).thenAccept(result -> ScreenManager.getInstance().execute(() -> {
            marketplaces = result == null ? new ArrayList<>() : result;
            if (marketplaces.isEmpty()) {
                showMessage("No Marketplaces");
                return;
            }
            List<String> names = marketplaces.stream()
                    .map(marketplace -> marketplace.name != null ? marketplace.name : marketplace.slug)
                    .toList();
            // On refresh the old dropdown is removed before a new one is added, so the selectors
            // do not stack.
            if (marketplaceSelector != null) remove(marketplaceSelector);
            marketplaceSelector = new DropDownWidget.Builder(names)
                    .size(150, 18)
                    .selectedItem(names.getFirst())
                    .onSelectionChanged(this::selectMarketplace)
                    .animateElevation(false)
                    .build();
            addDrawableChild(marketplaceSelector).setPriority(100);
            // Matches the dropdown, which starts on the first name.
            marketplaceSlug = marketplaces.getFirst().slug;
            updatePositions();
            loadListings(refresh);
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> showMessage("Backend Unavailable"));
            return null;
        });
    }

    private void loadListings(boolean refresh) {
        // Exits quietly while a load is pending or when no marketplace is known.
        if (loading || marketplaceSlug == null) return;
        // Admins always get the control listing and skip the public browse.
        if (BeldaVex.getInstance().isAdmin()) {
            loadControlListings();
            return;
        }
        loading = true;
        showMessage("Loading");
        MarketplaceService.getInstance().browse(marketplaceSlug, type, query, 0, 50, refresh).thenAccept(page -> ScreenManager.getInstance().execute(() -> {
            loading = false;
            listingsContainer.clearWidgets();
            // An empty or missing page is not shown as empty straight away; it goes through
            // loadControlFallback.
            if (page == null || page.data == null || page.data.isEmpty()) {
                loadControlFallback();
                return;
            }
            for (MarketplaceModels.Listing listing : page.data) {
                // In selection mode a click toggles the listing; otherwise it opens the details
                // screen.
                MarketplaceListingWidget widget = new MarketplaceListingWidget(marketplaceWidgetWidth(), listing, selectionMode ? () -> toggleSelection(listing) : () -> openDetails(listing));
                // Reapplies earlier selections, so the marks survive a reload or a new search.
                if (selectionMode) widget.setSelected(isSelected(listing));
                listingsContainer.addWidget(widget);
            }
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> {
                loading = false;
                showMessage("Load Failed");
            });
            return null;
        });
    }

    private void loadControlFallback() {
        // Without a login there is nothing further to query, so "No Results" is final.
        if (!BeldaVex.getInstance().isAuthenticated()) {
            showMessage("No Results");
            return;
        }
        loadControlListings();
    }

    private void loadControlListings() {
        loading = true;
        showMessage("Loading");
        MarketplaceService.getInstance().browseControl(marketplaceSlug, "ALL", type, query, 0, 50).thenAccept(page -> ScreenManager.getInstance().execute(() -> {
            loading = false;
            listingsContainer.clearWidgets();
            if (page == null || page.data == null || page.data.isEmpty()) {
                showMessage("No Results");
                return;
            }
            for (MarketplaceModels.Listing listing : page.data) {
                // Widgets are built with the extra true flag, and a click outside selection mode
                // opens the details screen with its flag set.
                MarketplaceListingWidget widget = new MarketplaceListingWidget(marketplaceWidgetWidth(), listing, selectionMode ? () -> toggleSelection(listing) : () -> openControlDetails(listing), true);
                if (selectionMode) widget.setSelected(isSelected(listing));
                listingsContainer.addWidget(widget);
            }
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> {
                loading = false;
                // Failures here show "No Results", not "Load Failed" as in loadListings.
                showMessage("No Results");
            });
            return null;
        });
    }

    private void selectMarketplace(String name) {
        // The first marketplace whose name or slug equals the label wins; if none match, nothing
        // reloads.
        for (MarketplaceModels.Marketplace marketplace : marketplaces) {
            if (name.equals(marketplace.name) || name.equals(marketplace.slug)) {
                marketplaceSlug = marketplace.slug;
                loadListings(true);
                return;
            }
        }
    }

    private void selectType(String label) {
        // Maps dropdown labels to API types. For example, "Tab Lists" becomes "TAB_LIST", and
        // "All" or any unknown label becomes "ALL".
        type = switch (label) {
            case "ReSync Extensions" -> "RESYNC_EXTENSION";
            case "Flows" -> "FLOW";
            case "UIs" -> "UI";
            case "Tab Lists" -> "TAB_LIST";
            case "Scoreboards" -> "SCOREBOARD";
            case "Custom Content" -> "CUSTOM_CONTENT";
            case "Templates" -> "TEMPLATE";
            case "Tools" -> "TOOL";
            default -> "ALL";
        };
        loadListings(true);
    }

    private void openDetails(MarketplaceModels.Listing listing) {
        ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(this, listing.marketplaceSlug, listing.slug));
    }

    private void openControlDetails(MarketplaceModels.Listing listing) {
        ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(this, listing.marketplaceSlug, listing.slug, true));
    }

    private void toggleSelection(MarketplaceModels.Listing listing) {
        if (listing == null || listing.id == null) return;
        // remove returns null only when the id was absent, so a single call adds an unselected
        // listing or removes a selected one. Listings without an id are ignored.
        if (selectedListings.remove(listing.id) == null) selectedListings.put(listing.id, listing);
        refreshSelectionStates();
    }

    private boolean isSelected(MarketplaceModels.Listing listing) {
        return listing != null && listing.id != null && selectedListings.containsKey(listing.id);
    }

    private void refreshSelectionStates() {
        // Only listing widgets are updated, so a message button in the container is skipped.
        for (AnimatedWidget widget : listingsContainer.getWidgets()) {
            if (widget instanceof MarketplaceListingWidget listingWidget) listingWidget.setSelected(isSelected(listingWidget.getListing()));
        }
    }

    private void finishSelection() {
        // With nothing selected, a warning is shown and the screen stays open.
        if (selectedListings.isEmpty()) {
            new Notification("No Listings Selected", "Select At Least One Listing", Notification.Type.WARN);
            return;
        }
        // The callback receives a new list built from the map's values, in selection order.
        if (selectionCallback != null) selectionCallback.accept(new ArrayList<>(selectedListings.values()));
        closeScreen();
    }

    private void openPublish() {
        // Publishing needs a signed-in user; the current marketplace slug is passed on.
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login To Publish", Notification.Type.WARN);
            return;
        }
        ScreenManager.getInstance().setScreen(new MarketplacePublishScreen(this, marketplaceSlug, null));
    }

    private void showMessage(String message) {
        // Every status message replaces all of the container's content with one label.
        listingsContainer.clearWidgets();
        listingsContainer.addWidget(new IconButton.Builder().label(message).size(160, 24).animateElevation(false).build());
    }

    private int marketplaceWidgetWidth() {
        // A third of the container width minus 10, with a floor of 200. For example, 900 gives
        // 290, and 450 gives 140, which is raised to 200.
        return Math.max(200, listingsContainer.getEffectiveWidth() / 3 - 10);
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        if (marketplaceSelector != null) marketplaceSelector.setPosition(5, 36);
        // The type dropdown sits at x 160, right of the 150-wide marketplace dropdown at x 5, or
        // takes x 5 when that dropdown does not exist yet.
        if (typeSelector != null) typeSelector.setPosition(marketplaceSelector != null ? 160 : 5, 36);
    }

    private void closeScreen() {
        // Always returns to the parent, including in desktop mode.
        ScreenManager.getInstance().setScreen(parent);
    }
}
