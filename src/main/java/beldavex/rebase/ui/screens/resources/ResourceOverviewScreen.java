/*
 * Shows one online project: init builds the header, a frame with the overview text, and two side
 * sections, then starts loading the project's versions in the background. The loaded list is kept
 * in the versions field, and both the per-version rows and the Install button read from it.
 * Results of the background load are applied through ScreenManager.execute, not on the thread that
 * completes the future. Each install goes through install(), which either hands the version to the
 * update manager or opens its primary file in the browser.
 */
package beldavex.rebase.ui.screens.resources;

import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.Notification;

/**
 * Resource page: the project's description, its versions for the instance and an Install action.
 * Installs go into the instance; in a server context, or without an instance, Install opens the
 * file's link instead.
 */
public class ResourceOverviewScreen extends ReScreen {
    private final Screen parent;
    private final IResourceProvider provider;
    private final OnlineResource resource;
    private final Instance instance;
    private final String gameVersion;
    private final boolean isServerContext;
    private final Runnable onInstalled;
    /**
     * Stays null until init runs, which is why updatePositions checks it before use.
     */
    private ResourceOverviewFrame frame;
    /**
     * Starts empty, so pressing Install before the load finishes gives the missing-version warning
     * instead of failing. loadVersions replaces the whole list; it never adds to it.
     */
    private List<OnlineResource.Version> versions = new ArrayList<>();

    /**
     * gameVersion picks the versions listed; null means the instance's own, or any without an
     * instance. onInstalled (nullable) runs after each install.
     */
    public ResourceOverviewScreen(Screen parent, IResourceProvider provider, OnlineResource resource, Instance instance, String gameVersion, boolean isServerContext, Runnable onInstalled) {
        this.parent = parent;
        this.provider = provider;
        this.resource = resource;
        this.instance = instance;
        // An explicit gameVersion always wins. A null one takes the instance's version when there
        // is an instance and stays null without one: null with an instance reporting "X" gives
        // "X", and null with no instance gives null.
        this.gameVersion = gameVersion != null || instance == null ? gameVersion : instance.getMinecraftVersion();
        this.isServerContext = isServerContext;
        this.onInstalled = onInstalled;
    }

    @Override
    public void init() {
        super.init();
        header().addRight("close.png", this::closeScreen, "Close");
        header().build();
        frame = new ResourceOverviewFrame(this, "resourceOverview", 36, 60, 220);
        frame.init();
        // The full body is preferred, and the short description is used when the body is null or
        // only whitespace; a body of "   " shows the description.
        frame.setOverviewMarkdown(resource.body != null && !resource.body.isBlank() ? resource.body : resource.description);
        frame.addSideWidget(new MarkdownWidget("## " + resource.title, 0, 0, 180, 24));
        PopupWidget.Builder actions = new PopupWidget.Builder("Actions").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        // This button installs the first entry of versions, in the order the provider returned
        // them.
        actions.addRow("", true, 20, new IconButton.Builder().label("Install").imagePath("download.png").size(120, 20).onClick(this::installLatest).build());
        addSection(actions);
        PopupWidget.Builder details = new PopupWidget.Builder("Details").enableCollapseOnClose(true).setExpandWithDropdowns(true);
        // Three label rows: the type name (MOD for an unknown project type), the download count
        // and the follower count.
        for (String line : List.of(type().name(), resource.downloads + " Downloads", resource.followers + " Follows")) {
            MountableButtonWidget row = new MountableButtonWidget.Builder(line).build();
            // Made inactive, so the row shows text but does not act as a button.
            row.active = false;
            row.setHeight(20);
            details.addRow("", true, 20, row);
        }
        addSection(details);
        loadVersions();
    }

    private void addSection(PopupWidget.Builder builder) {
        PopupWidget widget = builder.build();
        widget.collapse(false);
        frame.addSideWidget(widget);
    }

    private void loadVersions() {
        frame.showVersionsMessage("Loading");
        String loader = instance == null ? null : type().loaderFor(instance);
        // The loader is null without an instance, so the query then filters by game version alone,
        // or by nothing when gameVersion is also null.
        provider.getVersions(resource.id, gameVersion, loader).thenAccept(found -> ScreenManager.getInstance().execute(() -> {
            // A null result is treated like an empty one, so the "No Versions" message shows and
            // installLatest warns.
            versions = found == null ? new ArrayList<>() : found;
            // The old rows and the loading message are cleared before the new rows are added.
            frame.clearVersions();
            if (versions.isEmpty()) frame.showVersionsMessage("No Versions");
            for (OnlineResource.Version version : versions) frame.addVersionWidget(createVersionWidget(version));
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> frame.showVersionsMessage("Load Failed"));
            return null;
        });
    }

    /**
     * A row with the version's name, game versions and loaders, publish date and its own Install
     * button, hinted with the version number.
     */
    private MountableButtonWidget createVersionWidget(OnlineResource.Version version) {
        SquareButtonWidget install = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .hint("Install " + version.versionNumber)
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(() -> install(version))
                .build();
        // The title falls back to the version number when the version has no name.
        MountableButtonWidget widget = new MountableButtonWidget.Builder(version.name != null ? version.name : version.versionNumber)
                .description(String.join(", ", version.gameVersions == null ? List.of() : version.gameVersions)
                        + " | " + String.join(", ", version.loaders == null ? List.of() : version.loaders))
                .hiddenText(version.datePublished == null ? "" : version.datePublished.substring(0, Math.min(10, version.datePublished.length())))
                .addButton(install)
                .build();
        widget.setHeight(30);
        return widget;
    }

    private void installLatest() {
        if (versions.isEmpty()) {
            new Notification("Version Missing", "No version for this instance.", Notification.Type.WARN);
            return;
        }
        install(versions.getFirst());
    }

    private void install(OnlineResource.Version version) {
        // A server context or a missing instance means there is nowhere to install, so the file's
        // link is opened in the browser instead.
        if (isServerContext || instance == null) {
            OnlineResource.VersionFile file = version.getPrimaryFile();
            if (file == null) new Notification("File Missing", "The version has no file.", Notification.Type.ERROR);
            else BrowserUtils.openBrowser(file.url);
            return;
        }
        // The resolved type and the onInstalled callback are passed on, so the callback runs on
        // whatever terms the update manager sets.
        Rebase.get().getUpdateManager().download(instance, type(), resource.id, version, onInstalled);
    }

    /**
     * An unrecognised project type counts as a mod, as on the author page.
     */
    private ResourceType type() {
        ResourceType type = ResourceType.getTypeFromString(resource.projectType);
        return type == null ? ResourceType.MOD : type;
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        // updatePositions can run before init has created the frame.
        if (frame != null) frame.updatePositions();
    }
}
