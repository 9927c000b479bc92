/*
 * Shows an author's profile as a fixed header (avatar, name, optional role and bio, read-only stat
 * buttons) above a scrolling three-column grid of the author's projects. init builds the header
 * and grid, then calls loadProjects. When an instance is given, loadProjects fetches that
 * instance's installed resources asynchronously and hands them to populateProjects on the screen
 * thread; without one it fills the grid at once with no installed matches. populateProjects pairs
 * each project with its installed copy so each card can offer download or update, and every
 * completed download or update reruns loadProjects to rebuild the whole grid.
 */
package beldavex.rebase.ui.screens.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.Author;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.Main;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ImageWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;

public class AuthorScreen extends ReScreen {
    private final Screen parent;
    private final Author author;
    private final IResourceProvider provider;
    private final Instance instance;
    /**
     * Not read by this screen itself; it is only forwarded to the resource pages opened from the
     * grid.
     */
    private final boolean isServerContext;
    
    /**
     * Assigned in init; populateProjects does nothing while it is still null.
     */
    private Container projectsContainer;

    public AuthorScreen(Screen parent, Author author, IResourceProvider provider, Instance instance, boolean isServerContext) {
        this.parent = parent;
        this.author = author;
        this.provider = provider;
        this.instance = instance;
        this.isServerContext = isServerContext;
    }

    public String getDesktopAppId() {
        return "resource-browser";
    }

    public String getDesktopAppTitle() {
        return "Resource Browser";
    }

    public String getDesktopAppIconPath() {
        return "download.png";
    }

    public void init() {
        super.init();
        // With no author there is nothing to show, so the screen returns to its parent before
        // building any widgets.
        if (author == null) {
            closeScreen();
            return;
        }

        Main.setTitle("Rebase | Author - " + author.getDisplayName());
        headerBuilder.addRight("close.png", this::closeScreen, "Close");
        headerBuilder.build();

        // The header spans y 40 to 160 and the grid starts 5px below it, so containerY = 40 + 120
        // + 5 = 165.
        int headerY = 40;
        int headerHeight = 120;
        AuthorHeaderWidget headerWidget = new AuthorHeaderWidget(
            0, headerY, width, headerHeight, author
        );
        addDrawableChild(headerWidget);

        int containerY = headerY + headerHeight + 5;
        // On a 400px screen the grid is 400 - 165 - 5 = 230px tall; on a 200px screen the raw
        // value 30 is raised to 50, so the grid runs past the bottom edge.
        int containerHeight = Math.max(50, height - containerY - 5);
        projectsContainer = createContainer("projects", 5, containerY, width - 10, containerHeight);
        
        projectsContainer.layout(new ManagedLayout())
                .columns(3)
                .padding(5)
                .scrolling(true);
                
        addDrawableChild(projectsContainer);

        loadProjects();
    }

    private void loadProjects() {
        // A missing project list leaves the grid untouched rather than clearing it.
        if (author == null || author.projects == null) return;

        if (instance != null) {
            // thenAcceptAsync runs the callback off the screen thread, so populateProjects is
            // queued through ScreenManager.execute. On failure the exceptionally branch still
            // fills the grid, just with no installed matches.
            Rebase.get().getResourceManager().getResources(instance).thenAcceptAsync(installedResources -> {
                List<InstanceResource> safeList = installedResources != null ? installedResources : Collections.emptyList();
                ScreenManager.getInstance().execute(() -> populateProjects(author.projects, safeList));
            }).exceptionally(e -> {
                Rebase.get().log("Failed to load installed resources for author screen: " + e.getMessage());
                ScreenManager.getInstance().execute(() -> populateProjects(author.projects, Collections.emptyList()));
                return null;
            });
        } else {
            populateProjects(author.projects, Collections.emptyList());
        }
    }

    private void populateProjects(List<OnlineResource> projects, List<InstanceResource> installedList) {
        if (projectsContainer == null) return;
        // Clearing before adding is what keeps a refresh from duplicating cards; because it comes
        // before the null check, a null list ends with an empty grid.
        projectsContainer.clearWidgets();
        if (projects == null) return;

        for (OnlineResource res : projects) {
            if (res == null) continue;
            InstanceResource installed = null;
            if (installedList != null) {
                // Linear search per project: the first installed entry whose non-null project id
                // equals the project's id wins, and later duplicates are ignored.
                installed = installedList.stream()
                    .filter(ir -> ir != null && ir.getProjectId() != null && ir.getProjectId().equals(res.id))
                    .findFirst().orElse(null);
            }
            // installed is reassigned above, so the update lambda needs this effectively final
            // copy.
            InstanceResource finalInstalled = installed;

            OnlineResourceWidget widget = new OnlineResourceWidget(
                    res,
                    this::openResourcePage,
                    instance,
                    provider,
                    installed,
                    this::refreshInstalledState,
                    () -> quickDownload(res),
                    () -> quickUpdate(finalInstalled)
            );
            
            projectsContainer.addWidget(widget);
        }
    }

    /**
     * Passes this screen as the parent, so closing the overview returns here.
     */
    private void openResourcePage(OnlineResource resource) {
        ScreenManager.getInstance().setScreen(
                new ResourceOverviewScreen(
                        this,
                        provider,
                        resource,
                        instance,
                        null,
                        isServerContext,
                        null
                )
        );
    }

    private void quickDownload(OnlineResource resource) {
        if (instance == null) return;
        // An unrecognised project type falls back to MOD. refreshInstalledState is the completion
        // callback, so the card's button state follows the new install.
        ResourceType type = ResourceType.getTypeFromString(resource.projectType);
        if (type == null) type = ResourceType.MOD;
        Rebase.get().getUpdateManager().quickDownload(instance, provider, resource, this::refreshInstalledState, type);
    }

    private void quickUpdate(InstanceResource installedResource) {
        // Only acts when the installed copy reports an available update. Afterwards the grid is
        // rebuilt through refreshInstalledState.
        if (instance == null || installedResource == null || installedResource.availableUpdate == null) return;
        Rebase.get().getUpdateManager().performUpdate(instance, installedResource, installedResource.availableUpdate, null, this::refreshInstalledState, false, 3);
    }

    /**
     * Rebuilds the grid from a fresh installed-resources query; without an instance no installed
     * state exists to change.
     */
    private void refreshInstalledState() {
        if (instance == null) return;
        loadProjects();
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
    
    /**
     * exp is the number of thousand-steps: for 1,234,567, log(count)/log(1000) ≈ 2.03, truncated
     * to 2, giving 1.234567 and the suffix at index 1, "1.2M". Values under 1000 are printed as
     * is.
     */
    private String formatCount(long count) {
        if (count < 1000) return String.valueOf(count);
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    /**
     * Its child widgets are never registered with the screen. This widget positions them in tick
     * and draws them itself in drawContent, recomputing the layout on every tick so it follows any
     * move of the header.
     */
    private static class AuthorHeaderWidget extends AnimatedWidget {
        private final ImageWidget avatarWidget;
        private final MarkdownWidget nameWidget;
        private final MarkdownWidget roleWidget;
        private final MarkdownWidget bioWidget;
        private final List<IconButton> statsButtons = new ArrayList<>();
        
        /**
         * Square avatar edge in pixels; it also sets where the text column begins.
         */
        private final int avatarSize = 100;

        public AuthorHeaderWidget(int x, int y, int width, int height, Author author) {
            // Empty label, with elevation animation and hover colours turned off so the header
            // stays static.
            super(x, y, width, height, "");
            this.animateElevation = false;
            this.enableHoverColors = false;
            
            this.avatarWidget = new ImageWidget(null, 0, 0, avatarSize, avatarSize);
            // The avatar is loaded only when there is an id and a non-empty URL; otherwise its
            // image stays null. A loaded image is applied on the screen thread.
            if (author.id != null && author.avatarUrl != null && !author.avatarUrl.isEmpty()) {
                BeldaVex.loadAvatar(author.id, author.avatarUrl).thenAcceptAsync(img ->
                        ScreenManager.getInstance().execute(() -> avatarWidget.setImage(img))
                );
            }

            // The "# " prefix renders the name as a heading. Width starts at 0 and is set in tick.
            this.nameWidget = new MarkdownWidget("# " + author.getDisplayName(), 0, 0, 0, 30);
            this.roleWidget = author.role != null && !author.role.isEmpty() 
                    ? new MarkdownWidget("**Role:** " + author.role, 0, 0, 0, 20) : null;
                    
            // The stat buttons are inactive and size themselves to their labels, so they act as
            // labelled counters rather than controls.
            int buttonHeight = 20;
            IconButton projectsBtn = new IconButton.Builder()
                    .label(author.projectCount + " Projects")
                    .imagePath("snippets.png")
                    .autoWidthOnTextChange(true)
                    .active(false)
                    .build();
            projectsBtn.setHeight(buttonHeight);
            statsButtons.add(projectsBtn);

            IconButton downloadsBtn = new IconButton.Builder()
                    .label(formatCountStatic(author.totalDownloads) + " Downloads")
                    .imagePath("download.png")
                    .autoWidthOnTextChange(true)
                    .active(false)
                    .build();
            downloadsBtn.setHeight(buttonHeight);
            statsButtons.add(downloadsBtn);

            IconButton followsBtn = new IconButton.Builder()
                    .label(formatCountStatic(author.totalFollows) + " Follows")
                    .imagePath("heart.png")
                    .autoWidthOnTextChange(true)
                    .active(false)
                    .build();
            followsBtn.setHeight(buttonHeight);
            statsButtons.add(followsBtn);

            this.bioWidget = author.bio != null && !author.bio.isEmpty() 
                    ? new MarkdownWidget(author.bio, 0, 0, 0, 30) : null;
        }

        @Override
        public void tick() {
            super.tick();
            int padding = 5;
            // The avatar sits 10px in from the header's left edge, at its top.
            int currentX = getX() + padding + 5;
            int currentY = getY();

            avatarWidget.setPosition(currentX, currentY);
            avatarWidget.tick();

            // Example with the header at x 0 and width 800: the avatar is at x 10, the text starts
            // at 10 + 100 + 15 = 125, and textWidth = 800 - 125 - 5 = 670.
            int textXOffset = currentX + avatarSize + 15;
            int textWidth = getWidth() - (textXOffset - getX()) - padding;
            int contentY = currentY;

            // Each text widget is drawn 8px above its slot, and slots are 18px apart.
            nameWidget.setPosition(textXOffset, contentY - 8);
            nameWidget.setWidth(textWidth);
            nameWidget.tick();
            contentY += 18;

            if (roleWidget != null) {
                roleWidget.setPosition(textXOffset, contentY - 8);
                roleWidget.setWidth(textWidth);
                roleWidget.tick();
                contentY += 18;
            }

            // The bio sits at 10px below the top, or 28px with a role line, in the slot just
            // before the stats buttons.
            if (bioWidget != null) {
                bioWidget.setPosition(textXOffset, contentY - 8);
                bioWidget.setWidth(textWidth);
                bioWidget.tick();
            }
            // The bio slot is skipped even when there is no bio, so the stats buttons start 38px
            // below the top, or 56px with a role line.
            contentY += 20;

            int buttonGap = 1;
            // Buttons stack vertically 1px apart. At 20px high they sit at +38, +59 and +80, or at
            // +56, +77 and +98 with a role line.
            for (IconButton btn : statsButtons) {
                btn.setPosition(textXOffset, contentY);
                btn.tick();
                contentY += btn.getHeight() + buttonGap;
            }
        }

        @Override
        protected void drawBackground(IDrawContext ctx) {
        }
        
        @Override
        protected void drawBorder(IDrawContext ctx) {
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // Buttons are drawn before the bio, so the bio is painted over them wherever the two
            // overlap.
            avatarWidget.render(ctx, mouseX, mouseY, 0.0F);
            nameWidget.render(ctx, mouseX, mouseY, 0.0F);
            if (roleWidget != null) roleWidget.render(ctx, mouseX, mouseY, 0.0F);
            for (IconButton btn : statsButtons) btn.render(ctx, mouseX, mouseY, 0.0F);
            if (bioWidget != null) bioWidget.render(ctx, mouseX, mouseY, 0.0F);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Clicks are never consumed and never forwarded to the child widgets.
            return false; 
        }

        /**
         * Static duplicate of formatCount, so the constructor of this static nested class can use
         * it without an outer instance. For example, 15,300 gives exp 1 and "15.3k".
         */
        private static String formatCountStatic(long count) {
            if (count < 1000) return String.valueOf(count);
            int exp = (int) (Math.log(count) / Math.log(1000));
            return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
        }
    }
}
