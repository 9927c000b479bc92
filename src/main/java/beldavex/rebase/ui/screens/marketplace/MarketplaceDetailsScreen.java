/*
 * Shows one marketplace listing in a resource overview frame: its description, a side panel of
 * action, manage, admin, link and detail sections, and one row per version. load() fetches the
 * listing, then its versions, then the current user's like/follow/ownership state, as one
 * asynchronous chain, and rebuild() redraws every panel from the listing, versions and userState
 * fields that the chain fills in. Each button handler calls a marketplace or API method and posts
 * its result back through ScreenManager's executor. After a handler changes data, it either calls
 * rebuild() on the state it already holds or calls load() to fetch everything again.
 */
package beldavex.rebase.ui.screens.marketplace;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.beldavex.marketplace.MarketplaceContentImportService;
import beldavex.rebase.beldavex.marketplace.MarketplaceService;
import beldavex.rebase.ui.screens.resources.ResourceOverviewFrame;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

public class MarketplaceDetailsScreen extends ReScreen {
    private final Screen parent;
    private final String marketplaceSlug;
    private final String listingSlug;
    /**
     * When true, the listing is always fetched through the control endpoints, whether or not the
     * user is an admin.
     */
    private final boolean controlMode;
    private ResourceOverviewFrame frame;
    /**
     * Null until the first load completes, and null again if the fetch yields no listing;
     * rebuild() and most handlers check for that case.
     */
    private MarketplaceModels.Listing listing;
    /**
     * Like/follow flags and management rights for the current user; load() replaces a null or
     * failed result with an empty state object.
     */
    private MarketplaceModels.ListingUserState userState;
    /**
     * Kept in the order the service returns it; latestInstallableVersion() depends on that order.
     */
    private List<MarketplaceModels.Version> versions = new ArrayList<>();
    private final Gson gson = new Gson();

    /**
     * Opens the normal public view, with controlMode false.
     */
    public MarketplaceDetailsScreen(Screen parent, String marketplaceSlug, String listingSlug) {
        this(parent, marketplaceSlug, listingSlug, false);
    }

    public MarketplaceDetailsScreen(Screen parent, String marketplaceSlug, String listingSlug, boolean controlMode) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug;
        this.listingSlug = listingSlug;
        this.controlMode = controlMode;
    }

    public String getDesktopAppId() {
        return "marketplace-details";
    }

    public String getDesktopAppTitle() {
        return "Marketplace";
    }

    public String getDesktopAppIconPath() {
        return "download.png";
    }

    /**
     * The frame must be created before load() runs, because showMessage() writes into the frame.
     * In desktop mode no close button is added, so the refresh button is the only header action.
     */
    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode) header().addRight("close.png", this::closeScreen, "");
        header().addRight("reload.png", this::load, "Refresh");
        header().build();
        frame = new ResourceOverviewFrame(this, "marketplaceDetails", 36, 60, 220);
        frame.init();
        load();
    }

    /**
     * Runs three requests in order: listing, then versions, then user state. The steps after the
     * listing run on ScreenManager's executor, so the fields are assigned there. Each step
     * swallows its own failure where a fallback exists, so only a failed listing fetch reaches the
     * final "Load Failed" handler.
     */
    private void load() {
        showMessage("Loading");
        MarketplaceService service = MarketplaceService.getInstance();
        // An admin always uses the control endpoints, even when the screen was not opened in
        // control mode.
        boolean adminControlMode = controlMode || BeldaVex.getInstance().isAdmin();
        // For a normal user, a failed public fetch falls back to the control endpoint only when
        // someone is logged in. This lets an author see a listing that is not public; an anonymous
        // failure stays a failure.
        CompletableFuture<MarketplaceModels.Listing> listingFuture = adminControlMode
                ? service.getControlListing(marketplaceSlug, listingSlug)
                : service.getListing(marketplaceSlug, listingSlug, true).exceptionallyCompose(error ->
                        BeldaVex.getInstance().isAuthenticated() ? service.getControlListing(marketplaceSlug, listingSlug) : CompletableFuture.failedFuture(error)
                );
        listingFuture.thenComposeAsync(found -> {
            listing = found;
            // A missing listing skips the version request and passes an empty list on. The later
            // steps then skip the user state as well, and rebuild() shows "Listing Missing".
            if (listing == null) return CompletableFuture.completedFuture(new ArrayList<>());
            // Authors get the control version list so they can see their own unapproved releases;
            // the code requests it only for admins and authors.
            CompletableFuture<List<MarketplaceModels.Version>> versionsFuture = adminControlMode || isListingAuthor(found)
                    ? service.getControlVersions(marketplaceSlug, listingSlug)
                    : service.getVersions(marketplaceSlug, listingSlug);
            // A failed version request becomes an empty list, so the screen still renders with "No
            // Versions" and does not fail as a whole.
            return versionsFuture.exceptionally(error -> new ArrayList<>());
        }, ScreenManager.getInstance()::execute).thenComposeAsync(foundVersions -> {
            versions = foundVersions == null ? new ArrayList<>() : foundVersions;
            if (listing == null) return CompletableFuture.completedFuture(new MarketplaceModels.ListingUserState());
            return service.getUserState(marketplaceSlug, listingSlug, true).exceptionally(error -> new MarketplaceModels.ListingUserState());
        }, ScreenManager.getInstance()::execute).thenAccept(state -> ScreenManager.getInstance().execute(() -> {
            userState = state == null ? new MarketplaceModels.ListingUserState() : state;
            rebuild();
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> showMessage("Load Failed"));
            return null;
        });
    }

    /**
     * Clears the version list and side panel before checking the listing, so no stale widgets
     * remain when the listing turns out to be missing.
     */
    private void rebuild() {
        frame.clearVersions();
        frame.clearSidePanel();
        if (listing == null) {
            showMessage("Listing Missing");
            return;
        }
        frame.setOverviewMarkdown(buildBody());
        rebuildSidePanel();
        rebuildVersions();
    }

    /**
     * Clears again because it can also run on its own. Each version becomes one row, in list
     * order.
     */
    private void rebuildVersions() {
        frame.clearVersions();
        if (versions.isEmpty()) {
            frame.showVersionsMessage("No Versions");
            return;
        }
        for (MarketplaceModels.Version version : versions) frame.addVersionWidget(createVersionWidget(version));
    }

    /**
     * Sections are added top to bottom in this order. The manage, admin and links sections add
     * nothing when their condition fails.
     */
    private void rebuildSidePanel() {
        frame.addSideWidget(new MarkdownWidget("## " + safe(listing.title, "Untitled"), 0, 0, 180, 24));
        createActionsSection();
        createManageSection();
        createAdminSection();
        createLinksSection();
        createDetailsSection();
    }

    private void createActionsSection() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Actions").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        // The main button imports for content types and installs for all others. installLatest()
        // makes the same choice again when clicked.
        builder.addRow("", true, 20, new IconButton.Builder().label(isContentType(listing.type) ? "Import" : "Install").imagePath("download.png").size(120, 20).onClick(this::installLatest).build());
        // The labels reflect userState at build time, so toggleLike()/toggleFollow() call
        // rebuild() to refresh them.
        builder.addRow("", true, 20, new IconButton.Builder().label(userState != null && userState.liked ? "Liked" : "Like").imagePath("heart.png").size(120, 20).onClick(this::toggleLike).build());
        builder.addRow("", true, 20, new IconButton.Builder().label(userState != null && userState.followed ? "Following" : "Follow").imagePath("bell.png").size(120, 20).onClick(this::toggleFollow).build());
        builder.addRow("", true, 20, new IconButton.Builder().label("Report").imagePath("report.png").size(120, 20).onClick(this::reportListing).build());
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    private void createManageSection() {
        // Only shown to users who pass canManageListing(); publishVersion() and editListing()
        // check it again when clicked.
        if (!canManageListing()) return;
        PopupWidget.Builder builder = new PopupWidget.Builder("Manage").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        builder.addRow("", true, 20, new IconButton.Builder().label("Edit Details").imagePath("edit.png").size(120, 20).onClick(this::editListing).build());
        builder.addRow("", true, 20, new IconButton.Builder().label("Release Version").imagePath("plus.png").size(120, 20).onClick(this::publishVersion).build());
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    private void createAdminSection() {
        if (!BeldaVex.getInstance().isAdmin()) return;
        PopupWidget.Builder builder = new PopupWidget.Builder("Admin").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        addDetailRow(builder, "Listing " + safe(listing.status, "Unknown"));
        builder.addRow("", true, 20, new IconButton.Builder().label("Review Listing").imagePath("checkmark.png").size(120, 20).onClick(this::openListingReview).build());
        // Adds a status line and a review button per version. Versions without an id are skipped,
        // because openVersionReview() passes the id to the review screen.
        for (MarketplaceModels.Version version : versions) {
            if (version == null || version.id == null || version.id.isBlank()) continue;
            String label = safe(version.version, "Version") + " " + safe(version.status, "Unknown");
            addDetailRow(builder, label);
            builder.addRow("", true, 20, new IconButton.Builder().label("Review Version").imagePath("checkmark.png").size(120, 20).onClick(() -> openVersionReview(version)).build());
        }
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    private void createLinksSection() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Links").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        boolean hasLinks = false;
        // The non-short-circuit |= makes both addLink calls run, so a Docs link is still added
        // when Source is present.
        hasLinks |= addLink(builder, "Source", "snippets.png", listing.sourceUrl);
        hasLinks |= addLink(builder, "Docs", "info.png", listing.docsUrl);
        // With no source or docs URL the built popup is dropped, so no empty Links section
        // appears.
        if (!hasLinks) return;
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    private void createDetailsSection() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Details").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        addDetailRow(builder, formatType(listing.type));
        addDetailRow(builder, safe(listing.status, "Unknown"));
        // Counts are printed raw, so a listing with a zero count still shows "0 Likes".
        addDetailRow(builder, listing.downloadCount + " Downloads");
        addDetailRow(builder, listing.likeCount + " Likes");
        addDetailRow(builder, listing.followCount + " Follows");
        if (listing.author != null) addDetailRow(builder, "By " + listing.author.getDisplayName());
        // An updatedAt string that Instant.parse rejects becomes 0 through parseDate before it
        // reaches TimeUtils.timeSense.
        if (listing.updatedAt != null) addDetailRow(builder, "Updated " + TimeUtils.timeSense(parseDate(listing.updatedAt)));
        if (listing.tagsText != null && !listing.tagsText.isBlank()) addDetailRow(builder, listing.tagsText);
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    /**
     * Returns whether a row was added; a null or blank URL adds nothing and returns false.
     */
    private boolean addLink(PopupWidget.Builder builder, String label, String icon, String url) {
        if (url == null || url.isBlank()) return false;
        builder.addRow("", true, 20, new IconButton.Builder().label(label).imagePath(icon).size(120, 20).onClick(() -> BrowserUtils.openBrowser(url)).build());
        return true;
    }

    /**
     * Adds a read-only info row: a button widget that is deactivated so it cannot be clicked.
     */
    private void addDetailRow(PopupWidget.Builder builder, String label) {
        MountableButtonWidget widget = new MountableButtonWidget.Builder(label).build();
        widget.active = false;
        widget.setHeight(20);
        builder.addRow("", true, 20, widget);
    }

    /**
     * Null fields fall back to defaults. For example, a version with only status "APPROVED" gets
     * the title "Version", the changelog "No Changelog" and the hidden text "stable | universal |
     * APPROVED".
     */
    private MountableButtonWidget createVersionWidget(MarketplaceModels.Version version) {
        String title = version == null || version.version == null || version.version.isBlank() ? "Version" : version.version;
        String description = safe(version == null ? null : version.changelog, "No Changelog");
        String hidden = safe(version == null ? null : version.channel, "stable")
                + " | "
                + safe(version == null ? null : version.platform, "universal")
                + " | "
                + safe(version == null ? null : version.status, "Unknown");
        // Content listings import this exact version from its own row; other types open that
        // version's download link in the browser.
        SquareButtonWidget action = new SquareButtonWidget.Builder()
                .imagePath(isContentType(listing.type) ? "download.png" : "external.png")
                .hint(isContentType(listing.type) ? "Import" : "Open")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(() -> { if (isContentType(listing.type)) importLatest(version); else openVersion(version); })
                .build();
        MountableButtonWidget widget = new MountableButtonWidget.Builder(title)
                .description(description)
                .hiddenText(hidden)
                .addButton(action)
                .build();
        widget.setHeight(30);
        return widget;
    }

    /**
     * A non-blank description wins; otherwise the summary is shown, and "No Description" when both
     * are blank.
     */
    private String buildBody() {
        if (listing.description != null && !listing.description.isBlank()) return listing.description;
        return safe(listing.summary, "No Description");
    }

    /**
     * Fetches a per-version link, not the listing's latest link, and opens it in the browser. An
     * empty result shows an error notification.
     */
    private void openVersion(MarketplaceModels.Version version) {
        if (version == null || version.id == null) return;
        BeldaVex.getInstance().getApi().getMarketplaceVersionLink(marketplaceSlug, listingSlug, version.id).thenAccept(url -> ScreenManager.getInstance().execute(() -> {
            if (url == null || url.isBlank()) new Notification("Artifact Missing", "No download link.", Notification.Type.ERROR);
            else BrowserUtils.openBrowser(url);
        }));
    }

    /**
     * Chooses the version through latestInstallableVersion(), which returns null only when the
     * version list is empty. Content types import it directly; other types fetch the listing's
     * latest download link.
     */
    private void installLatest() {
        MarketplaceModels.Version latest = latestInstallableVersion();
        if (latest == null) {
            new Notification("Version Missing", "No approved version.", Notification.Type.WARN);
            return;
        }
        if (listing != null && isContentType(listing.type)) { importLatest(latest); return; }
        MarketplaceService.getInstance().getLatestLink(marketplaceSlug, listingSlug).thenAccept(url -> ScreenManager.getInstance().execute(() -> {
            if (url == null || url.isBlank()) new Notification("Install Failed", "No download link.", Notification.Type.ERROR);
            else {
                // RESYNC_EXTENSION listings offer a server install popup instead of a browser
                // download.
                if (listing != null && "RESYNC_EXTENSION".equals(listing.type)) showServerInstallPopup(url, latest);
                else {
                    new Notification("Install Ready", "Download opened.", Notification.Type.INFO);
                    BrowserUtils.openBrowser(url);
                }
            }
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Install Failed", "Version unavailable.", Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Anonymous users cannot list servers, so they get the download link in the browser instead.
     */
    private void showServerInstallPopup(String url, MarketplaceModels.Version version) {
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login to install.", Notification.Type.WARN);
            BrowserUtils.openBrowser(url);
            return;
        }
        BeldaVex.getInstance().getApi().getServers().thenAccept(servers -> ScreenManager.getInstance().execute(() -> {
            if (servers == null || servers.isEmpty()) {
                new Notification("No Servers", "No BeldaVex servers found.", Notification.Type.WARN);
                return;
            }
            // Each server is labelled by its name, or by its identifier when the name is null or
            // blank. installExtensionOnServer() rebuilds the same labels to map the dropdown
            // choice back to a server.
            List<String> names = servers.stream()
                    .map(server -> server.name == null || server.name.isBlank() ? server.identifier : server.name)
                    .toList();
            // The first server is preselected; the empty-list return above guarantees that
            // getFirst() has an element.
            DropDownWidget<String> serverDropdown = new DropDownWidget.Builder(names)
                    .selectedItem(names.getFirst())
                    .size(220, 18)
                    .build();
            PopupWidget.Builder builder = new PopupWidget.Builder("Install Extension").size(340, 150).setResizable(false);
            builder.addRow("Server", true, 20, serverDropdown);
            IconButton install = new IconButton.Builder()
                    .label("Install").imagePath("download.png").size(90, 20)
                    .onClick(() -> installExtensionOnServer(servers, serverDropdown.getSelectedItem(), url, version))
                    .build();
            builder.addRow("", true, 20, install);
            PopupWidget popup = builder.build();
            addDrawableChild(popup);
            popup.show();
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Servers Failed", "Could not load servers.", Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Finds the first server whose label equals the selected one, so if two servers share a label
     * the first in the list is used.
     */
    private void installExtensionOnServer(List<ServerModels.ClientServerView> servers, String selectedName, String url, MarketplaceModels.Version version) {
        ServerModels.ClientServerView selected = null;
        for (ServerModels.ClientServerView server : servers) {
            String name = server.name == null || server.name.isBlank() ? server.identifier : server.name;
            if (name.equals(selectedName)) {
                selected = server;
                break;
            }
        }
        if (selected == null || selected.identifier == null || selected.identifier.isBlank()) {
            new Notification("Server Missing", "Select a server.", Notification.Type.WARN);
            return;
        }
        // Without a file name on the version, the name is built from the listing slug and version,
        // e.g. slug "tools" and version "1.4" give "tools-1.4.jar".
        String filename = version.fileName == null || version.fileName.isBlank() ? listing.slug + "-" + version.version + ".jar" : version.fileName;
        // Asks the API to have the chosen server pull the artifact URL into /plugins under that
        // file name. Success means the pull request was accepted.
        BeldaVex.getInstance().getApi().pullFile(selected.identifier, url, "/plugins", filename).thenRun(() -> ScreenManager.getInstance().execute(() ->
                new Notification("Install Started", filename + " pulled to /plugins.", Notification.Type.SUCCESS)
        )).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Install Failed", "Could not pull artifact.", Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Prefers an in-client import from a payloadJson field in the metadata. When there is no
     * payload, or MarketplaceContentImportService.canImport() is false, it falls back to opening
     * the version's download link in the browser.
     */
    private void importLatest(MarketplaceModels.Version version) {
        String payload = extractPayloadJson(version);
        if (payload != null && MarketplaceContentImportService.canImport()) {
            MarketplaceContentImportService.importContent(listing, version, payload).thenAccept(imported -> ScreenManager.getInstance().execute(() -> {
                if (imported) new Notification("Imported", "Content imported.", Notification.Type.SUCCESS);
                else new Notification("Import Failed", "Content was not applied.", Notification.Type.ERROR);
            }));
            return;
        }
        BeldaVex.getInstance().getApi().getMarketplaceVersionLink(marketplaceSlug, listingSlug, version.id).thenAccept(url -> ScreenManager.getInstance().execute(() -> {
            if (url == null || url.isBlank()) new Notification("Import Failed", "No content bundle.", Notification.Type.ERROR);
            else {
                new Notification("Import Ready", "Download opened for import.", Notification.Type.INFO);
                BrowserUtils.openBrowser(url);
            }
        }));
    }

    /**
     * Returns the first APPROVED version in service order. Otherwise it returns the first version
     * of any status, and null only for an empty list.
     */
    private MarketplaceModels.Version latestInstallableVersion() {
        for (MarketplaceModels.Version version : versions) if (version != null && "APPROVED".equals(version.status)) return version;
        return versions.isEmpty() ? null : versions.getFirst();
    }

    /**
     * Version metadata takes priority; the listing's metadata is used only when the version has no
     * usable payload.
     */
    private String extractPayloadJson(MarketplaceModels.Version version) {
        String payload = extractPayloadJson(version == null ? null : version.metadataJson);
        if (payload != null) return payload;
        return extractPayloadJson(listing == null ? null : listing.metadataJson);
    }

    /**
     * Returns the payloadJson member as a string, or null for blank input, unparsable JSON, a
     * missing key, or a value that getAsString rejects; all of these errors are caught.
     */
    private String extractPayloadJson(String metadataJson) {
        if (metadataJson == null || metadataJson.isBlank()) return null;
        try {
            JsonObject object = gson.fromJson(metadataJson, JsonObject.class);
            if (object == null || !object.has("payloadJson")) return null;
            return object.get("payloadJson").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private void toggleLike() {
        if (!BeldaVex.getInstance().isAuthenticated()) { new Notification("Login Required", "Login to like.", Notification.Type.WARN); return; }
        // The target is the opposite of the current flag; with no state yet, the request is to
        // like.
        boolean next = userState == null || !userState.liked;
        // On success the new flag and the server's like count are applied locally and the panel is
        // rebuilt, without a full reload.
        MarketplaceService.getInstance().setLike(marketplaceSlug, listingSlug, next).thenAccept(result -> ScreenManager.getInstance().execute(() -> {
            if (userState == null) userState = new MarketplaceModels.ListingUserState();
            userState.liked = next;
            if (listing != null && result != null) listing.likeCount = result.likes;
            rebuild();
        }));
    }

    private void toggleFollow() {
        if (!BeldaVex.getInstance().isAuthenticated()) { new Notification("Login Required", "Login to follow.", Notification.Type.WARN); return; }
        // Same flow as toggleLike(), using the followed flag and the follows count from the
        // result.
        boolean next = userState == null || !userState.followed;
        MarketplaceService.getInstance().setFollow(marketplaceSlug, listingSlug, next).thenAccept(result -> ScreenManager.getInstance().execute(() -> {
            if (userState == null) userState = new MarketplaceModels.ListingUserState();
            userState.followed = next;
            if (listing != null && result != null) listing.followCount = result.follows;
            rebuild();
        }));
    }

    private void publishVersion() {
        if (!canManageListing()) {
            new Notification("Login Required", "Login to publish.", Notification.Type.WARN);
            return;
        }
        // The popup gets load as its callback, so the version list is fetched again after a
        // release.
        this.addDrawableChild(new MarketplaceVersionPublishPopup(marketplaceSlug, listingSlug, this::load));
    }

    /**
     * Opens an edit popup prefilled with the current listing values. Blank or null values become
     * empty text, so the inputs show their placeholders.
     */
    private void editListing() {
        if (!canManageListing() || listing == null) {
            new Notification("Login Required", "Login to edit.", Notification.Type.WARN);
            return;
        }
        TextInputWidget titleInput = new TextInputWidget.Builder().text(safe(listing.title, "")).placeholder("Title").size(260, 20).build();
        TextInputWidget summaryInput = new TextInputWidget.Builder().text(safe(listing.summary, "")).placeholder("Summary").size(260, 20).build();
        TextInputWidget tagsInput = new TextInputWidget.Builder().text(safe(listing.tagsText, "")).placeholder("Tags").size(260, 20).build();
        TextInputWidget sourceInput = new TextInputWidget.Builder().text(safe(listing.sourceUrl, "")).placeholder("Source Url").size(260, 20).build();
        TextInputWidget docsInput = new TextInputWidget.Builder().text(safe(listing.docsUrl, "")).placeholder("Docs Url").size(260, 20).build();
        TextInputWidget rightsInput = new TextInputWidget.Builder().text(safe(listing.rights, "")).placeholder("Rights").size(260, 20).build();
        TextInputWidget imageInput = new TextInputWidget.Builder().placeholder("Project Image").size(224, 20).build();
        TextAreaWidget descriptionInput = new TextAreaWidget.Builder()
                .text(safe(listing.description, ""))
                .placeholder("Description")
                .wordWrap(true)
                .markdownImagePreview(true)
                .markdownImageUploadTarget(marketplaceSlug, "marketplace-description-image")
                .size(260, 90)
                .build();
        // Single-element arrays act as mutable holders that the lambdas can update. imagePath
        // receives the picked file later; popupRef receives the popup, which only exists after the
        // save button is built.
        Path[] imagePath = new Path[1];
        SquareButtonWidget imageButton = new SquareButtonWidget.Builder()
                .imagePath("upload.png")
                .hint("Project Image")
                .onClick(() -> FileUtils.pickImageFileAsync("Select Project Image", path -> ScreenManager.getInstance().execute(() -> {
                    // A cancelled picker passes null and leaves any earlier choice in place.
                    if (path == null) return;
                    imagePath[0] = path;
                    imageInput.setText(path.toString());
                })))
                .build();

        // enableCollapseOnClose(false), unlike the side sections, which all pass true.
        PopupWidget.Builder builder = new PopupWidget.Builder("Edit Details").size(430, 310).setResizable(true).enableCollapseOnClose(false);
        builder.addRow("Title", true, 20, titleInput);
        builder.addRow("Summary", true, 20, summaryInput);
        builder.addRow("Description", true, 90, descriptionInput);
        builder.addRow("Tags", true, 20, tagsInput);
        builder.addRow("Source", true, 20, sourceInput);
        builder.addRow("Docs", true, 20, docsInput);
        builder.addRow("Rights", true, 20, rightsInput);
        builder.addRow("Image", true, 20, imageInput, imageButton);

        PopupWidget[] popupRef = new PopupWidget[1];
        IconButton save = new IconButton.Builder().label("Save").imagePath("save.png").size(90, 20).onClick(() ->
                saveListingDetails(titleInput, summaryInput, descriptionInput, tagsInput, sourceInput, docsInput, rightsInput, imagePath[0], imageInput.getText(), popupRef[0])
        ).build();
        builder.addRow("", true, 20, save);
        PopupWidget popup = builder.build();
        popupRef[0] = popup;
        this.addDrawableChild(popup);
        popup.show();
    }

    /**
     * Title and summary are trimmed and must not be blank. Every other field is sent exactly as
     * typed, and type, visibility, categories and metadata are copied from the loaded listing.
     */
    private void saveListingDetails(TextInputWidget titleInput, TextInputWidget summaryInput, TextAreaWidget descriptionInput, TextInputWidget tagsInput, TextInputWidget sourceInput, TextInputWidget docsInput, TextInputWidget rightsInput, Path selectedImagePath, String typedImagePath, PopupWidget popup) {
        String title = titleInput.getText() == null ? "" : titleInput.getText().trim();
        String summary = summaryInput.getText() == null ? "" : summaryInput.getText().trim();
        if (title.isBlank() || summary.isBlank()) {
            new Notification("Missing Fields", "Title Summary Required", Notification.Type.WARN);
            return;
        }
        // A picked file takes priority over typed text; with neither, no upload happens.
        Path imagePath = resolveImagePath(selectedImagePath, typedImagePath);
        CompletableFuture<MarketplaceModels.MediaAsset> imageFuture = imagePath == null
                ? CompletableFuture.completedFuture(null)
                : BeldaVex.getInstance().getApi().uploadMedia(marketplaceSlug, "marketplace-image", null, "PUBLIC", imagePath);

        imageFuture.thenCompose(image -> {
            MarketplaceModels.ListingRequest request = new MarketplaceModels.ListingRequest();
            request.slug = listing.slug;
            request.title = title;
            request.summary = summary;
            request.description = descriptionInput.getText();
            request.rights = rightsInput.getText();
            request.type = listing.type;
            request.visibility = listing.visibility;
            request.tagsText = tagsInput.getText();
            request.categoriesText = listing.categoriesText;
            request.sourceUrl = sourceInput.getText();
            request.docsUrl = docsInput.getText();
            // Without a new image, the existing icon id is kept, so saving does not clear the
            // icon.
            request.iconMediaId = image == null ? listing.iconMediaId : image.id;
            request.metadataJson = listing.metadataJson;
            // After the update, attachListingImage() also adds the uploaded image to the listing's
            // media.
            return MarketplaceService.getInstance().updateListing(marketplaceSlug, listingSlug, request)
                    .thenCompose(updated -> attachListingImage(updated, image));
        }).thenAccept(updated -> ScreenManager.getInstance().execute(() -> {
            // load() is called afterwards anyway, so assigning the updated listing only matters
            // until that reload finishes.
            if (updated != null) listing = updated;
            if (popup != null) popup.hide();
            new Notification("Saved", "Details Updated", Notification.Type.SUCCESS);
            load();
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Save Failed", "Could Not Update Details", Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * A typed path is trimmed before Path.of, so "  img.png " resolves to "img.png".
     */
    private Path resolveImagePath(Path selectedPath, String typedPath) {
        if (selectedPath != null) return selectedPath;
        if (typedPath == null || typedPath.isBlank()) return null;
        return Path.of(typedPath.trim());
    }

    /**
     * Skips the media call when there is no updated listing slug or uploaded image id, and always
     * resolves to the updated listing.
     */
    private CompletableFuture<MarketplaceModels.Listing> attachListingImage(MarketplaceModels.Listing updated, MarketplaceModels.MediaAsset image) {
        if (updated == null || updated.slug == null || image == null || image.id == null) return CompletableFuture.completedFuture(updated);
        return BeldaVex.getInstance().getApi().addMarketplaceListingMedia(marketplaceSlug, updated.slug, image.id, "IMAGE", 0).thenApply(media -> updated);
    }

    /**
     * Checked in order: nobody can manage without a listing and a login; admins always can; then
     * the server's owner, publisher or canManage flags; and finally an author match by user id or
     * by case-insensitive username.
     */
    private boolean canManageListing() {
        if (listing == null || !BeldaVex.getInstance().isAuthenticated()) return false;
        if (BeldaVex.getInstance().isAdmin()) return true;
        if (userState != null && (userState.owner || userState.publisher || userState.canManage)) return true;
        if (listing.author == null) return false;
        String userId = BeldaVex.getInstance().getUserId();
        if (userId != null && !userId.isBlank() && userId.equals(listing.author.id)) return true;
        String username = BeldaVex.getInstance().getUsername();
        return username != null && !username.isBlank() && username.equalsIgnoreCase(listing.author.username);
    }

    /**
     * Uses the same author match as canManageListing() but skips the admin and userState checks.
     * It takes a candidate because load() calls it before the listing field is used elsewhere.
     */
    private boolean isListingAuthor(MarketplaceModels.Listing candidate) {
        if (candidate == null || candidate.author == null || !BeldaVex.getInstance().isAuthenticated()) return false;
        String userId = BeldaVex.getInstance().getUserId();
        if (userId != null && !userId.isBlank() && userId.equals(candidate.author.id)) return true;
        String username = BeldaVex.getInstance().getUsername();
        return username != null && !username.isBlank() && username.equalsIgnoreCase(candidate.author.username);
    }

    private void openListingReview() {
        // The review screen gets load as its callback, so the listing status shown here refreshes
        // after a review.
        ScreenManager.getInstance().setScreen(new MarketplaceReviewScreen(this, marketplaceSlug, listingSlug, null, reviewed -> load()));
    }

    private void openVersionReview(MarketplaceModels.Version version) {
        ScreenManager.getInstance().setScreen(new MarketplaceReviewScreen(this, marketplaceSlug, listingSlug, version.id, reviewed -> load()));
    }

    private void reportListing() {
        if (!BeldaVex.getInstance().isAuthenticated()) { new Notification("Login Required", "Login to report.", Notification.Type.WARN); return; }
        BeldaVex.getInstance().getApi().reportMarketplaceTarget("LISTING", listing.id, "Community Report", "Reported from Marketplace").thenAccept(report -> ScreenManager.getInstance().execute(() ->
                new Notification("Reported", "Report submitted.", Notification.Type.SUCCESS)
        )).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Report Failed", "Could not submit report.", Notification.Type.ERROR));
            return null;
        });
    }

    private void showMessage(String message) {
        // Does nothing until the frame exists and reports ready, so the early "Loading" message
        // can be skipped silently.
        if (frame != null && frame.ready()) frame.showOverviewMessage(message);
    }

    /**
     * The six listing types that are imported as content; every other type, including
     * RESYNC_EXTENSION, goes through download links.
     */
    private boolean isContentType(String type) {
        return "RESYNC_CONTENT".equals(type) || "FLOW".equals(type) || "UI".equals(type) || "TAB_LIST".equals(type) || "SCOREBOARD".equals(type) || "CUSTOM_CONTENT".equals(type);
    }

    private void closeScreen() { ScreenManager.getInstance().setScreen(parent); }

    @Override
    public void updatePositions() {
        super.updatePositions();
        if (frame != null) frame.updatePositions();
    }

    /**
     * Treats null and blank text alike, e.g. safe("  ", "Unknown") returns "Unknown".
     */
    private String safe(String value, String fallback) { return value == null || value.isBlank() ? fallback : value; }

    /**
     * A missing or unparsable timestamp becomes 0 instead of throwing, because it is only used for
     * the "Updated" label.
     */
    private long parseDate(String value) {
        if (value == null) return 0L;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Turns an upper snake case type into title words, e.g. "TAB_LIST" becomes "tab_list", splits
     * into "tab" and "list", and comes out as "Tab List". Empty parts from doubled or leading
     * underscores are skipped, and a blank type shows as "Marketplace".
     */
    public static String formatType(String type) {
        if (type == null || type.isBlank()) return "Marketplace";
        String[] parts = type.toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }
}
