/*
 * Builds a Git client screen for one instance. It has a header with a branch button and actions,
 * three tabs (Changes, History, Branches) that share one content area, and side panels for
 * stashes, worktrees, .gitignore, bisect and tags, each created on first use. Every repository
 * operation goes through the GitApi obtained for the instance and returns a CompletableFuture.
 * Most callbacks hand their widget changes to ScreenManager.execute and then reload the views the
 * operation touched. init lays out the screen and calls checkState, which chooses between the
 * missing-Git, no-repository and normal views, and only the normal view fills the tabs. The
 * .gitignore panel is the one part that reads and writes a file directly, synchronously, under the
 * instance path.
 */
package beldavex.rebase.ui.screens.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import beldavex.rebase.api.git.GitApi;
import beldavex.rebase.api.git.GitService;
import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;
import beldavex.rebase.instance.Instance;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

public class GitControlScreen extends ReScreen {
    private final Screen parent;
    private final Instance instance;
    /**
     * Set once in the constructor from GitService.get(instance). Every method that queries or
     * changes the repository uses this handle, so all of them act on the same instance's
     * repository.
     */
    private final GitApi git;

    /**
     * The three tab containers below are created in init. Methods that fill them, such as
     * loadChangesView, must not run before init, or they would hit null containers.
     */
    private TabsManager tabsManager;
    private Container changesContainer;
    private Container historyContainer;
    private Container branchesContainer;

    /**
     * Its label shows the current branch name once updateBranchButton finds one. It is also the
     * anchor under which showBranchMenu opens the branch menu.
     */
    private IconButton branchButton;
    /**
     * Holds the last menu built by showBranchMenu. It is kept so that a second click can detect an
     * open menu and hide it instead of building another.
     */
    private ContextMenuWidget branchMenu;

    /**
     * The side panels stay null until their toggle method first runs. closeAllPanels and runGitOp
     * check for null, so either can be called before any panel exists.
     */
    private SidePanel stashPanel;
    private SidePanel worktreePanel;
    private SidePanel gitignorePanel;
    private SidePanel bisectPanel;
    private SidePanel tagPanel;

    private beldavex.rescreen.ui.widgets.HeaderBuilder stashHeader;
    private beldavex.rescreen.ui.widgets.HeaderBuilder worktreeHeader;
    private beldavex.rescreen.ui.widgets.HeaderBuilder gitignoreHeader;
    private beldavex.rescreen.ui.widgets.HeaderBuilder bisectHeader;
    private beldavex.rescreen.ui.widgets.HeaderBuilder tagHeader;

    private TextInputWidget commitMessageInput;
    /**
     * Both flags are written by checkState's callbacks before renderErrorState or renderState
     * runs. isNoRepo is what renderState branches on.
     */
    private boolean isGitMissing = false;
    private boolean isNoRepo = false;

    /**
     * Paths ticked in the Changes tab. loadChangesView fills it with every changed path, the
     * checkboxes add and remove entries, and doCommit commits exactly this set. Being a set, a
     * path listed twice in a status is held once.
     */
    private final Set<String> filesToCommit = new HashSet<>();
    /**
     * Both counters are overwritten from each status result, by loadChangesView and by
     * refreshStatusCounts.
     */
    private int aheadCount = 0;
    private int behindCount = 0;

    public GitControlScreen(Screen parent, Instance instance) {
        this.parent = parent;
        this.instance = instance;
        this.git = GitService.get(instance);
    }

    /**
     * These three methods give the fixed id, title and icon file used to present this screen as a
     * desktop app.
     */
    public String getDesktopAppId() { return "git"; }

    public String getDesktopAppTitle() { return "Git"; }

    public String getDesktopAppIconPath() { return "git.png"; }

    @Override
    public void init() {
        super.init();
        header().addRight("close.png", this::close, "Close");
        header().addRight("refresh.png", this::checkState, "Refresh");
        // Starts labelled "main" and grows with its text. The label is replaced by the real branch
        // name only after the asynchronous branch lookup in updateBranchButton finishes.
        branchButton = new IconButton.Builder().label("main").imagePath("reverse.png").iconSize(14).onClick(this::showBranchMenu).size(100, 18).centered(false).autoWidthOnTextChange(true).build();
        header().addLeft(branchButton);
        header().addRight("check.png", this::createBranchPopup, "New Branch");
        header().addRight("newFile.png", this::addRemotePopup, "Add Remote");
        header().build();
        // The tab strip sits at y 36 and is 18 high, so the containers below start at y 60,
        // leaving a 6-pixel gap under the strip. Add, close, rename and reorder are all disabled,
        // which keeps the tab order fixed at Changes, History and Branches.
        tabsManager = tabs().builder().position(5, 36).size(width - 10, 18).allowAdd(false).allowClose(false).allowRename(false).allowReorder(false).build();
        // All three containers cover the same rectangle, 5 pixels in from each side, with 65
        // subtracted from the height for the header, tabs and bottom margin. On a 400x300 screen
        // each one is 390 by 235. Which container shows is left to the tab manager.
        changesContainer = createContainer("changes_content", 5, 60, width - 10, height - 65);
        changesContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        changesContainer.backgroundDrawing(false);
        historyContainer = createContainer("history_content", 5, 60, width - 10, height - 65);
        historyContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        historyContainer.backgroundDrawing(false);
        branchesContainer = createContainer("branches_content", 5, 60, width - 10, height - 65);
        branchesContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        branchesContainer.backgroundDrawing(false);
        tabsManager.addTab("Changes", changesContainer);
        tabsManager.addTab("History", historyContainer);
        tabsManager.addTab("Branches", branchesContainer);
        // checkState runs after the tabs exist because it writes into changesContainer straight
        // away.
        tabsManager.setActiveTab(0);
        checkState();
    }

    /**
     * Can be called from init, from the Refresh button, and after init or clone. Each call
     * replaces the Changes tab contents with a loading message. The repository check only runs
     * when Git is installed, so a missing Git shows the error view and never reaches renderState.
     */
    private void checkState() {
        changesContainer.clearWidgets();
        IconMessage loading = new IconMessage(0, 0, 64, 64, "Checking Git Status...", "remotely.png");
        // Centres the 64-pixel icon in the container. With an effective width of 390 and a height
        // of 235, it lands at (163, 85).
        loading.setPosition((changesContainer.getEffectiveWidth() - 64) / 2, (changesContainer.getHeight() - 64) / 2);
        changesContainer.addWidget(loading);
        git.isGitInstalled().thenAccept(installed -> {
            isGitMissing = !installed;
            if (isGitMissing) {
                ScreenManager.getInstance().execute(this::renderErrorState);
            } else {
                git.isGitRepo().thenAccept(isRepo -> {
                    isNoRepo = !isRepo;
                    ScreenManager.getInstance().execute(this::renderState);
                });
            }
        });
    }

    private void renderErrorState() {
        changesContainer.clearWidgets();
        IconMessage msg = new IconMessage(0, 0, 64, 64, "Git is not installed on the system.", "git.png");
        // Subtracting 200 instead of 64 lifts the message above centre. This leaves room for the
        // button placed 100 pixels below it.
        msg.setPosition((changesContainer.getEffectiveWidth() - 64) / 2, (changesContainer.getHeight() - 200) / 2);
        changesContainer.addWidget(msg);
        // The button opens the Git download page through FileUtils.openExplorer.
        AnimatedButton linkBtn = new AnimatedButton.Builder().label("Download Git").onClick(() -> FileUtils.openExplorer("https://git-scm.com/downloads")).accentType(ThemeManager.getAccent("nice")).build();
        linkBtn.setPosition((changesContainer.getEffectiveWidth() - linkBtn.getWidth()) / 2, msg.getY() + 100);
        changesContainer.addWidget(linkBtn);
    }

    /**
     * In a repository it refreshes the branch label and all three tabs. Each of those four starts
     * its own asynchronous query, so they can finish in any order.
     */
    private void renderState() {
        if (isNoRepo) {
            changesContainer.clearWidgets();
            IconMessage msg = new IconMessage(0, 0, 64, 64, "No Git repository found.", "searchFailed.png");
            msg.setPosition((changesContainer.getEffectiveWidth() - 64) / 2, (changesContainer.getHeight() - 200) / 2);
            changesContainer.addWidget(msg);
            AnimatedButton initBtn = new AnimatedButton.Builder().label("Initialize Repository").onClick(this::initializeRepo).accentType(ThemeManager.getAccent("nice")).build();
            initBtn.setPosition((changesContainer.getEffectiveWidth() - initBtn.getWidth()) / 2, msg.getY() + 100);
            changesContainer.addWidget(initBtn);
            AnimatedButton cloneBtn = new AnimatedButton.Builder().label("Clone Repository").onClick(this::cloneRepoPopup).build();
            // Stacked 30 pixels under the Initialize button, which sits 100 pixels below the
            // message, so the two 18-pixel-class buttons do not overlap.
            cloneBtn.setPosition((changesContainer.getEffectiveWidth() - cloneBtn.getWidth()) / 2, msg.getY() + 130);
            changesContainer.addWidget(cloneBtn);
        } else {
            updateBranchButton();
            loadChangesView();
            loadHistoryView();
            loadBranchesView();
        }
    }

    /**
     * Shows the first branch flagged current. If none is flagged, the label keeps its previous
     * text, which at first is "main".
     */
    private void updateBranchButton() {
        git.getBranches().thenAccept(branches -> ScreenManager.getInstance().execute(() -> {
            String current = null;
            for (GitBranch b : branches) {
                if (b.current()) {
                    current = b.name();
                    break;
                }
            }
            if (current != null) branchButton.setMessage(current);
        }));
    }

    /**
     * Branches are fetched before the open check runs. A click on an open menu therefore still
     * waits for the query, then only hides the menu.
     */
    private void showBranchMenu() {
        git.getBranches().thenAccept(branches -> ScreenManager.getInstance().execute(() -> {
            if (branchMenu != null && branchMenu.isOpen()) {
                branchMenu.hide();
                return;
            }

            Accent nice = ThemeManager.getAccent("nice");
            Accent danger = ThemeManager.getAccent("danger");

            // The actions come first, then a separator entry with no action, then one entry per
            // branch. The Ctrl hints match the shortcuts handled in keyPressed.
            ContextMenuWidget.Builder menuBuilder = new ContextMenuWidget.Builder(this)
                    .addItem("Pull", () -> runGitOp(git.pull(), "Pulled"), "Ctrl+P")
                    .addItem("Push", () -> runGitOp(git.push(), "Pushed"), "Ctrl+Shift+P", nice)
                    .addItem("Fetch", () -> git.fetch().thenRun(this::refreshStatusCounts), "Ctrl+F")
                    .addItem("Commit All", this::commitAll, "Ctrl+K", nice)
                    .addItem("Stash", () -> runGitOp(git.stash(), "Stashed"), "Ctrl+S")
                    .addItem("Stash Manager", this::toggleStashPanel, "Manage stashes")
                    .addItem("Worktree Manager", this::toggleWorktreePanel, "Manage worktrees")
                    .addItem(".gitignore Editor", this::toggleGitignorePanel, "Edit .gitignore")
                    .addItem("Tags", this::toggleTagPanel, "Manage tags")
                    .addItem("Bisect", this::toggleBisectPanel, "Binary search for bugs")
                    .addItem("Pop Stash", () -> runGitOp(git.popStash(), "Stash popped"), "")
                    .addItem("Reset All", this::resetAll, "Dangerous operation", danger)
                    .addItem("───", null, "", null);

            // Branch entries are indented by two spaces. Only branches that are not current get a
            // checkout action. The current branch is listed with the nice accent and a null
            // action, so choosing it does nothing.
            for (GitBranch b : branches) {
                Accent accent = b.current() ? nice : ThemeManager.getDefaultAccent();
                if (!b.current()) {
                    menuBuilder.addItem("  " + b.name(), () -> checkoutBranch(b.name()), "", accent);
                } else {
                    menuBuilder.addItem("  " + b.name() + " (current)", null, "", accent);
                }
            }

            branchMenu = menuBuilder.build();

            // The menu opens directly below the branch button, at its left edge.
            int btnX = branchButton.getX();
            int btnY = branchButton.getY() + branchButton.getHeight();
            branchMenu.show(btnX, btnY);
            addDrawableChild(branchMenu);
        }));
    }

    /**
     * Hides whichever panels exist and are visible. Every toggle method calls this before showing
     * its own panel, so at most one side panel is visible after a toggle.
     */
    private void closeAllPanels() {
        if (stashPanel != null && stashPanel.isVisible()) {
            stashPanel.hide();
        }
        if (worktreePanel != null && worktreePanel.isVisible()) {
            worktreePanel.hide();
        }
        if (gitignorePanel != null && gitignorePanel.isVisible()) {
            gitignorePanel.hide();
        }
        if (bisectPanel != null && bisectPanel.isVisible()) {
            bisectPanel.hide();
        }
        if (tagPanel != null && tagPanel.isVisible()) {
            tagPanel.hide();
        }
    }

    /**
     * Builds the panel on first use, then always ends with it shown. A second call does not hide
     * it.
     */
    private void toggleStashPanel() {
        if (stashPanel == null) {
            createStashPanel();
        }
        closeAllPanels();
        stashPanel.show();
    }

    /**
     * Each stash adds four widgets (text, Apply, Pop, Drop), so the four-column layout gives every
     * stash its own row.
     */
    private void createStashPanel() {
        stashPanel = createSidePanel("stash");
        stashPanel.width(300).y(36);

        Container panelContent = stashPanel.container();
        panelContent.layout(new ManagedLayout()).columns(4).scrolling(true).padding(5);

        stashHeader = new beldavex.rescreen.ui.widgets.HeaderBuilder(this)
                .addLeft(new MarkdownWidget("## Stashes", 0, 0, 80, 18))
                .addRight(new IconButton.Builder().label("Stash All").onClick(() -> runGitOp(git.stash(), "Stashed")).size(70, 18).animateElevation(false).build())
                .addRight(new IconButton.Builder().label("Close").onClick(this::closeAllPanels).size(60, 18).animateElevation(false).build());

        // The same order is used for every panel: attach the header, build it, then update the
        // panel, before its content is loaded.
        stashPanel.setHeader(stashHeader);
        stashHeader.build();
        stashPanel.update();

        loadStashes();
    }

    /**
     * The panel is cleared at once but refilled only when the stash list arrives, so it stays
     * empty while the query runs. A failed query only raises an error notification and leaves the
     * panel empty.
     */
    private void loadStashes() {
        Container panelContent = stashPanel.container();
        panelContent.clearWidgets();

        git.listStash().thenAccept(stashes -> ScreenManager.getInstance().execute(() -> {
            if (stashes.isEmpty()) {
                panelContent.addWidget(new MarkdownWidget("No stashes found.", 0, 0, 200, 20));
            } else {
                for (GitStashEntry entry : stashes) {
                    // Two lines per stash: its message, then the branch in italics.
                    MarkdownWidget info = new MarkdownWidget(entry.message() + "\n*" + entry.branch() + "*", 0, 0, 180, 24);
                    panelContent.addWidget(info);

                    IconButton applyBtn = new IconButton.Builder()
                            .imagePath("check.png")
                            .size(18, 18)
                            .hint("Apply")
                            .onClick(() -> runGitOp(git.applyStash(entry.index()), "Applied"))
                            .animateElevation(false)
                            .build();
                    panelContent.addWidget(applyBtn);

                    IconButton popBtn = new IconButton.Builder()
                            .imagePath("up.png")
                            .size(18, 18)
                            .hint("Pop")
                            .onClick(() -> runGitOp(git.popStash(entry.index()), "Popped"))
                            .animateElevation(false)
                            .build();
                    panelContent.addWidget(popBtn);

                    IconButton dropBtn = new IconButton.Builder()
                            .imagePath("delete.png")
                            .size(18, 18)
                            .hint("Drop")
                            .onClick(() -> git.dropStash(entry.index()).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                new Notification("Deleted", "Stash dropped", Notification.Type.SUCCESS);
                                loadStashes();
                            })))
                            .animateElevation(false)
                            .build();
                    panelContent.addWidget(dropBtn);
                }
            }
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    private void toggleWorktreePanel() {
        if (worktreePanel == null) {
            createWorktreePanel();
        }
        closeAllPanels();
        worktreePanel.show();
    }

    /**
     * Two columns hold each worktree's text next to either a Remove button or a "(current)" label,
     * one worktree per row.
     */
    private void createWorktreePanel() {
        worktreePanel = createSidePanel("worktree");
        worktreePanel.width(300).y(36);

        Container panelContent = worktreePanel.container();
        panelContent.layout(new ManagedLayout()).columns(2).scrolling(true).padding(5);

        worktreeHeader = new beldavex.rescreen.ui.widgets.HeaderBuilder(this)
                .addLeft(new MarkdownWidget("## Worktrees", 0, 0, 80, 18))
                .addRight(new IconButton.Builder().label("Add").onClick(this::addWorktreePopup).size(60, 18).animateElevation(false).build())
                .addRight(new IconButton.Builder().label("Close").onClick(this::closeAllPanels).size(60, 18).animateElevation(false).build());

        worktreePanel.setHeader(worktreeHeader);
        worktreeHeader.build();
        worktreePanel.update();

        loadWorktrees();
    }

    private void loadWorktrees() {
        Container panelContent = worktreePanel.container();
        panelContent.clearWidgets();

        git.listWorktrees().thenAccept(worktrees -> ScreenManager.getInstance().execute(() -> {
            if (worktrees.isEmpty()) {
                panelContent.addWidget(new MarkdownWidget("No worktrees found.", 0, 0, 200, 20));
            } else {
                for (GitWorktree wt : worktrees) {
                    MarkdownWidget info = new MarkdownWidget(wt.path() + "\n*" + wt.branch() + "*", 0, 0, 200, 24);
                    panelContent.addWidget(info);

                    // The worktree whose path equals the instance path gets a label instead of a
                    // Remove button. The test is plain string equality, so the same directory
                    // written another way still gets a Remove button.
                    if (!wt.path().equals(instance.getPath())) {
                        IconButton removeBtn = new IconButton.Builder()
                                .imagePath("delete.png")
                                .size(18, 18)
                                .hint("Remove")
                                .onClick(() -> git.removeWorktree(wt.path()).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                    new Notification("Removed", "Worktree removed", Notification.Type.SUCCESS);
                                    loadWorktrees();
                                })))
                                .animateElevation(false)
                                .build();
                        panelContent.addWidget(removeBtn);
                    } else {
                        MarkdownWidget currentText = new MarkdownWidget("*(current)*", 0, 0, 18, 18);
                        panelContent.addWidget(currentText);
                    }
                }
            }
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    private void addWorktreePopup() {
        // One-element arrays let the text field callbacks, which must capture effectively final
        // variables, store the typed values for the Add button to read.
        String[] path = {""};
        String[] branch = {""};

        // The Add callback is written before the popup object exists. The reference is filled in
        // after build so the callback can hide the popup.
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();

        PopupWidget popup = new PopupWidget.Builder("Add Worktree")
                .size(300, 150)
                .addTextField("Path", "", s -> path[0] = s)
                .addTextField("Branch", "", s -> branch[0] = s)
                .addTitleButton(() -> {
                    // With either field empty the click does nothing and the popup stays open. On
                    // failure the popup also stays open, and an error notification is shown.
                    if (path[0].isEmpty() || branch[0].isEmpty()) return;
                    git.addWorktree(path[0], branch[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Success", "Worktree created", Notification.Type.SUCCESS);
                        loadWorktrees();
                        popupRef.get().hide();
                    })).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
                }, "Add", ThemeManager.getAccent("nice"))
                .build();

        popupRef.set(popup);
        addDrawableChild(popup);
        popup.show();
    }

    private void toggleGitignorePanel() {
        if (gitignorePanel == null) {
            createGitignorePanel();
        }
        closeAllPanels();
        gitignorePanel.show();
    }

    /**
     * The header carries its own text input, and Add reads that input's text at click time.
     * Content uses two columns, with each pattern next to its delete button.
     */
    private void createGitignorePanel() {
        gitignorePanel = createSidePanel("gitignore");
        gitignorePanel.width(400).y(36);

        Container panelContent = gitignorePanel.container();
        panelContent.layout(new ManagedLayout()).columns(2).scrolling(true).padding(5);

        TextInputWidget patternInput = new TextInputWidget.Builder().placeholder("Pattern (e.g., *.log, build/, .DS_Store)").build();
        patternInput.setHeight(18);

        gitignoreHeader = new beldavex.rescreen.ui.widgets.HeaderBuilder(this)
                .addLeft(new MarkdownWidget("## .gitignore", 0, 0, 80, 18))
                .addLeft(patternInput)
                .addRight(new IconButton.Builder().label("Add").onClick(() -> addGitignorePattern(patternInput.getText())).size(60, 18).animateElevation(false).build())
                .addRight(new IconButton.Builder().label("Close").onClick(this::closeAllPanels).size(60, 18).animateElevation(false).build());

        gitignorePanel.setHeader(gitignoreHeader);
        gitignoreHeader.build();
        gitignorePanel.update();

        loadGitignorePatterns();
    }

    private void loadGitignorePatterns() {
        Container panelContent = gitignorePanel.container();
        panelContent.clearWidgets();

        // Resolved against the instance path on every load. The read is synchronous, so a large
        // file is read while the screen waits.
        Path gitignorePath = Paths.get(instance.getPath(), ".gitignore");
        if (!Files.exists(gitignorePath)) {
            panelContent.addWidget(new MarkdownWidget("No .gitignore file found.", 0, 0, 300, 20));
            return;
        }

        try {
            // The full file, comments and blank lines included, is kept in this list and handed to
            // every delete button. A removal rewrites the file from this list.
            List<String> patterns = Files.readAllLines(gitignorePath);
            for (String pattern : patterns) {
                // Blank lines and lines starting with "#" after trimming are not listed, but they
                // stay in the list that is written back.
                if (pattern.trim().isEmpty() || pattern.trim().startsWith("#")) continue;

                MarkdownWidget patternText = new MarkdownWidget(pattern, 0, 0, 340, 18);
                panelContent.addWidget(patternText);

                IconButton deleteBtn = new IconButton.Builder()
                        .imagePath("delete.png")
                        .size(18, 18)
                        .hint("Delete pattern")
                        .onClick(() -> removeGitignorePattern(pattern, patterns))
                        .animateElevation(false)
                        .build();
                panelContent.addWidget(deleteBtn);
            }
        } catch (Exception e) {
            panelContent.addWidget(new MarkdownWidget("Error loading .gitignore", 0, 0, 300, 20));
        }
    }

    /**
     * Null or whitespace-only input is refused. Otherwise the text is appended exactly as typed,
     * untrimmed, as a new last line.
     */
    private void addGitignorePattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            new Notification("Error", "Pattern cannot be empty", Notification.Type.ERROR);
            return;
        }

        Path gitignorePath = Paths.get(instance.getPath(), ".gitignore");
        try {
            // A copy is made so the appended line can be added. When no file exists, the write
            // creates one holding just this pattern.
            List<String> lines = Files.exists(gitignorePath) ? new ArrayList<>(Files.readAllLines(gitignorePath)) : new ArrayList<>();
            lines.add(pattern);
            // Files.write with no options creates or truncates the file and writes each line in
            // UTF-8 with the platform line separator.
            Files.write(gitignorePath, lines);
            new Notification("Success", "Pattern added to .gitignore", Notification.Type.SUCCESS);
            loadGitignorePatterns();
        } catch (Exception e) {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
        }
    }

    /**
     * Works from the lines read at the last load. Every line equal to the pattern is dropped, so
     * duplicates go together. Lines that differ only in surrounding whitespace stay.
     */
    private void removeGitignorePattern(String pattern, List<String> patterns) {
        Path gitignorePath = Paths.get(instance.getPath(), ".gitignore");
        try {
            List<String> lines = new ArrayList<>();
            for (String line : patterns) {
                if (!line.equals(pattern)) {
                    lines.add(line);
                }
            }
            Files.write(gitignorePath, lines);
            new Notification("Success", "Pattern removed", Notification.Type.SUCCESS);
            // Reloading rebuilds the delete buttons, so later deletions start from the file as it
            // was just written.
            loadGitignorePatterns();
        } catch (Exception e) {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
        }
    }

    /**
     * Collects every path from a fresh status and passes them all to reset in one call. When the
     * status lists no files, nothing is called and no notification appears.
     */
    private void resetAll() {
        git.getStatus().thenAccept(status -> ScreenManager.getInstance().execute(() -> {
            List<String> files = new ArrayList<>();
            for (GitFileStatus fs : status.files()) {
                files.add(fs.path());
            }
            if (!files.isEmpty()) {
                git.reset(files).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Reset", "Reset all changes", Notification.Type.SUCCESS);
                    // Only the Changes tab is reloaded afterwards. History, branches and the stash
                    // panel are left as they were.
                    loadChangesView();
                })).exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                    return null;
                });
            }
        }));
    }

    /**
     * A new input is built on every load, so any text typed into the old one is dropped. This
     * includes loads triggered by runGitOp, revert and checkout.
     */
    private void loadChangesView() {
        changesContainer.clearWidgets();
        commitMessageInput = new TextInputWidget.Builder().placeholder("Commit summary...").build();
        commitMessageInput.setHeight(18);

        // The commit controls live in a collapsible popup placed as the first widget of the tab.
        // collapse(false) opens it expanded.
        PopupWidget.Builder headerBuilder = new PopupWidget.Builder("Commit")
                .enableCollapseOnClose(true).setExpandWithDropdowns(true);
        headerBuilder.addWidget("Message", commitMessageInput, 24);
        headerBuilder.addRow("", true, 18,
                new Widget[]{new AnimatedButton.Builder().label("Commit Selected").onClick(this::doCommit).accentType(ThemeManager.getAccent("nice")).build()}
        );

        PopupWidget headerPopup = headerBuilder.build();
        headerPopup.collapse(false);
        changesContainer.addWidget(headerPopup);

        git.getStatus().thenAccept(status -> ScreenManager.getInstance().execute(() -> {
            aheadCount = status.ahead();
            behindCount = status.behind();
            // The selection is cleared only when the new status arrives. Until then it still holds
            // the previous paths.
            filesToCommit.clear();

            if (status.files().isEmpty()) {
                changesContainer.addWidget(new IconMessage(0, 0, 48, 48, "No changes detected.", "zz.png"));
            } else {
                for (GitFileStatus fs : status.files()) {
                    // Every changed file starts selected: the path is added here, and its checkbox
                    // starts true to match.
                    filesToCommit.add(fs.path());

                    MountableButtonWidget.Builder fileBuilder = new MountableButtonWidget.Builder(fs.path())
                            .description(getStatusDescription(fs))
                            .iconPath(getFileIcon(fs));

                    ToggleWidget checkBox = new ToggleWidget(0, 0, 28, 18, "");
                    checkBox.setValue(true);
                    // The handler reads the checkbox's current value and mirrors it into
                    // filesToCommit. Unticking removes the path, ticking adds it back.
                    checkBox.setOnChange(() -> {
                        if (checkBox.getValue()) filesToCommit.add(fs.path());
                        else filesToCommit.remove(fs.path());
                    });
                    fileBuilder.addWidget(checkBox);

                    IconButton diffBtn = new IconButton.Builder()
                            .imagePath("search.png")
                            .size(18, 18)
                            .hint("View Diff")
                            .onClick(() -> new GitDiffViewer(git, fs.path(), null).show())
                            .build();
                    fileBuilder.addWidget(diffBtn);

                    IconButton revertBtn = new IconButton.Builder()
                            .imagePath("undo.png")
                            .size(18, 18)
                            .hint("Revert")
                            .onClick(() -> revertFile(fs.path()))
                            .build();
                    fileBuilder.addWidget(revertBtn);

                    changesContainer.addWidget(fileBuilder.build());
                }
            }
        }));
    }

    /**
     * Lists at most 50 commits. Each row shows the subject, with a description made of the short
     * hash, author and a relative time computed from the commit timestamp in epoch milliseconds.
     */
    private void loadHistoryView() {
        historyContainer.clearWidgets();
        git.getLog(50, null).thenAccept(commits -> ScreenManager.getInstance().execute(() -> {
            if (commits.isEmpty()) {
                historyContainer.addWidget(new IconMessage(0, 0, 48, 48, "No history found.", "emptyFolder.png"));
            } else {
                for (GitCommit c : commits) {
                    MountableButtonWidget item = new MountableButtonWidget.Builder(c.subject())
                            .description(c.shortHash() + " - " + c.authorName() + " - " + TimeUtils.timeSense(c.timestamp().toEpochMilli()))
                            .onClick(() -> showCommitDetails(c)).build();
                    historyContainer.addWidget(item);
                }
            }
        }));
    }

    /**
     * The popup is shown straight away with an empty file list, which fills in when the commit's
     * files arrive. Each file opens a diff against that commit's hash.
     */
    private void showCommitDetails(GitCommit commit) {
        PopupWidget popup = new PopupWidget.Builder("Commit: " + commit.shortHash()).size(400, 300).setResizable(true).build();
        Container list = new Container(0, 0, 380, 250);
        list.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);
        popup.addRow("Files", List.of(list), 250, true);
        git.getCommitFiles(commit.hash()).thenAccept(files -> ScreenManager.getInstance().execute(() -> {
            for (String file : files) {
                MountableButtonWidget fileWidget = new MountableButtonWidget.Builder(file)
                        .iconPath("file.png")
                        .onClick(() -> new GitDiffViewer(git, file, commit.hash()).show())
                        .build();
                list.addWidget(fileWidget);
            }
        }));
        addDrawableChild(popup);
        popup.show();
    }

    /**
     * The current branch gets a description and hidden text but no buttons. Only other branches
     * can be checked out or deleted from this tab.
     */
    private void loadBranchesView() {
        branchesContainer.clearWidgets();
        git.getBranches().thenAccept(branches -> ScreenManager.getInstance().execute(() -> {
            for (GitBranch b : branches) {
                MountableButtonWidget.Builder builder = new MountableButtonWidget.Builder(b.name())
                        .iconPath("reverse.png");

                if (b.current()) {
                    builder.description("Current Branch");
                    builder.hiddenText("(Active)");
                } else {
                    builder.addWidget(new IconButton.Builder().imagePath("check.png").size(18, 18).hint("Checkout").onClick(() -> checkoutBranch(b.name())).build());
                    builder.addWidget(new IconButton.Builder().imagePath("delete.png").size(18, 18).hint("Delete").onClick(() -> deleteBranch(b.name())).build());
                }

                branchesContainer.addWidget(builder.build());
            }
        }));
    }

    /**
     * Both checks run before any git call. Example: a message with no ticked files shows "No files
     * selected". The same path list goes to add and then to commit, and commit starts only after
     * add completes.
     */
    private void doCommit() {
        String msg = commitMessageInput.getText();
        if (msg.isEmpty()) { new Notification("Error", "Message required", Notification.Type.ERROR); return; }
        if (filesToCommit.isEmpty()) { new Notification("Error", "No files selected", Notification.Type.ERROR); return; }
        List<String> paths = new ArrayList<>(filesToCommit);
        git.add(paths).thenCompose(v -> git.commit(msg, paths)).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            commitMessageInput.setText("");
            // The count is read before loadChangesView clears the set. With three ticked files the
            // message is "Committed 3 files.".
            new Notification("Success", "Committed " + filesToCommit.size() + " files.", Notification.Type.SUCCESS);
            refreshStatusCounts();
            loadChangesView();
            loadHistoryView();
        })).exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR)); return null; });
    }

    private void revertFile(String path) {
        git.revert(path).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Reverted", path, Notification.Type.SUCCESS);
            loadChangesView();
        }));
    }

    /**
     * A successful checkout changes everything shown, so counts, label and all three tabs reload.
     * A failure only resyncs the label, in case it had drifted from the real branch.
     */
    private void checkoutBranch(String name) {
        git.checkout(name).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Checked out", name, Notification.Type.SUCCESS);
            refreshStatusCounts();
            updateBranchButton();
            loadBranchesView();
            loadHistoryView();
            loadChangesView();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Checkout Failed", e.getMessage(), Notification.Type.ERROR));
            updateBranchButton();
            return null;
        });
    }

    private void deleteBranch(String name) {
        git.deleteBranch(name).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Deleted", name, Notification.Type.SUCCESS);
            updateBranchButton();
            loadBranchesView();
        }));
    }

    /**
     * Empty names are ignored and the popup stays open. On success the label and Branches tab
     * reload and the popup closes.
     */
    private void createBranchPopup() {
        String[] name = {""};

        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();

        PopupWidget popup = new PopupWidget.Builder("Create Branch")
                .size(300, 120)
                .addTextField("Branch Name", "", s -> name[0] = s)
                .addTitleButton(() -> {
                    if (name[0].isEmpty()) return;
                    git.createBranch(name[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Success", "Created branch " + name[0], Notification.Type.SUCCESS);
                        updateBranchButton();
                        loadBranchesView();
                        popupRef.get().hide();
                    }));
                }, "Create", ThemeManager.getAccent("nice"))
                .build();

        popupRef.set(popup);
        addDrawableChild(popup);
        popup.show();
    }

    private void addRemotePopup() {
        // Starts as "origin" to match the field's initial text, so the held value agrees with the
        // field before any edit.
        String[] name = {"origin"};
        String[] url = {""};

        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();

        PopupWidget popup = new PopupWidget.Builder("Add Remote")
                .size(300, 160)
                .addTextField("Remote Name", "origin", s -> name[0] = s)
                .addTextField("URL", "", s -> url[0] = s)
                .addTitleButton(() -> {
                    if (name[0].isEmpty() || url[0].isEmpty()) return;
                    git.addRemote(name[0], url[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Success", "Remote added.", Notification.Type.SUCCESS);
                        popupRef.get().hide();
                    })).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
                }, "Add", ThemeManager.getAccent("nice"))
                .build();

        popupRef.set(popup);
        addDrawableChild(popup);
        popup.show();
    }

    /**
     * After init, checkState runs again. It finds the repository and switches from the
     * no-repository view to the normal tabs.
     */
    private void initializeRepo() {
        git.init().thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Success", "Repository initialized.", Notification.Type.SUCCESS);
            checkState();
        }));
    }

    private void cloneRepoPopup() {
        String[] url = {""};

        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();

        // Shows an informational notice before cloning starts. On success it reruns checkState and
        // closes the popup. On failure it keeps the popup open with an error.
        PopupWidget popup = new PopupWidget.Builder("Clone Repository")
                .size(300, 120)
                .addTextField("Repository URL", "", s -> url[0] = s)
                .addTitleButton(() -> {
                    if (url[0].isEmpty()) return;
                    new Notification("Cloning...", "This might take a while.", Notification.Type.INFO);
                    git.clone(url[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Success", "Repository cloned.", Notification.Type.SUCCESS);
                        checkState();
                        popupRef.get().hide();
                    })).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
                }, "Clone", ThemeManager.getAccent("nice"))
                .build();

        popupRef.set(popup);
        addDrawableChild(popup);
        popup.show();
    }

    /**
     * Checks run in order, and the first match wins. Any index status other than UNMODIFIED reads
     * "Staged", even if the working tree is also changed. Example: index UNMODIFIED with working
     * tree DELETED gives "Deleted". Combinations not covered give "Unknown".
     */
    private String getStatusDescription(GitFileStatus fs) {
        if (fs.indexStatus() != GitFileStatus.Status.UNMODIFIED) return "Staged";
        if (fs.workTreeStatus() == GitFileStatus.Status.MODIFIED) return "Modified";
        if (fs.workTreeStatus() == GitFileStatus.Status.UNTRACKED) return "Untracked";
        if (fs.workTreeStatus() == GitFileStatus.Status.DELETED) return "Deleted";
        return "Unknown";
    }

    /**
     * Looks only at the working-tree status. A deletion recorded only in the index, with the
     * working tree unmodified, gets the plain file icon.
     */
    private String getFileIcon(GitFileStatus fs) {
        if (fs.workTreeStatus() == GitFileStatus.Status.DELETED) return "delete.png";
        if (fs.workTreeStatus() == GitFileStatus.Status.UNTRACKED) return "newFile.png";
        return "file.png";
    }

    /**
     * Also called from the menu and Ctrl+K, possibly before the Changes tab has built an input. In
     * that case the message counts as empty and nothing is committed. When it runs, it stages and
     * commits every file in a fresh status, ignoring the checkboxes.
     */
    private void commitAll() {
        String msg = commitMessageInput != null ? commitMessageInput.getText() : "";
        if (msg.isEmpty()) {
            new Notification("Error", "Enter commit message", Notification.Type.ERROR);
            return;
        }
        git.getStatus().thenAccept(status -> ScreenManager.getInstance().execute(() -> {
            List<String> files = new ArrayList<>();
            for (GitFileStatus fs : status.files()) {
                files.add(fs.path());
            }

            // commit is called with only the message here, unlike doCommit, which also passes the
            // paths.
            git.add(files).thenCompose(v -> git.commit(msg)).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                new Notification("Success", "Committed " + files.size() + " files", Notification.Type.SUCCESS);
                if (commitMessageInput != null) commitMessageInput.setText("");
                refreshStatusCounts();
                loadChangesView();
                loadHistoryView();
            })).exceptionally(e -> {
                ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                return null;
            });
        }));
    }

    /**
     * Shared success and error handling for git operations that return nothing. Refreshes counts,
     * changes, history and the stash panel once it exists, but not the branch label or the branch
     * list.
     */
    private void runGitOp(CompletableFuture<Void> op, String successMsg) {
        op.thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Success", successMsg, Notification.Type.SUCCESS);
            refreshStatusCounts();
            loadChangesView();
            loadHistoryView();
            // Only an already created stash panel is reloaded. A panel that was never opened has
            // nothing to refresh.
            if (stashPanel != null) loadStashes();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Reads a fresh status and stores only the ahead and behind counts. No widgets change.
     */
    private void refreshStatusCounts() {
        git.getStatus().thenAccept(status -> ScreenManager.getInstance().execute(() -> {
            aheadCount = status.ahead();
            behindCount = status.behind();
        }));
    }

    private void toggleBisectPanel() {
        if (bisectPanel == null) {
            createBisectPanel();
        }
        closeAllPanels();
        bisectPanel.show();
    }

    /**
     * One column, showing either a single Start button or the row of bisect controls.
     */
    private void createBisectPanel() {
        bisectPanel = createSidePanel("bisect");
        bisectPanel.width(300).y(36);

        Container panelContent = bisectPanel.container();
        panelContent.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);

        bisectHeader = new beldavex.rescreen.ui.widgets.HeaderBuilder(this)
                .addLeft(new MarkdownWidget("## Bisect", 0, 0, 80, 18))
                .addRight(new IconButton.Builder().label("Close").onClick(this::closeAllPanels).size(60, 18).animateElevation(false).build());

        bisectPanel.setHeader(bisectHeader);
        bisectHeader.build();
        bisectPanel.update();

        loadBisectStatus();
    }

    /**
     * The content depends only on bisectIsActive. When no bisect is running it shows Start. When
     * one is running it shows Good, Bad and Reset.
     */
    private void loadBisectStatus() {
        Container panelContent = bisectPanel.container();
        panelContent.clearWidgets();

        git.bisectIsActive().thenAccept(isActive -> ScreenManager.getInstance().execute(() -> {
            if (!isActive) {
                IconButton startBtn = new IconButton.Builder()
                        .label("Start")
                        .onClick(this::startBisect)
                        .size(120, 18)
                        .animateElevation(false)
                        .build();
                panelContent.addWidget(startBtn);
            } else {
                // Three 80-pixel buttons in a three-column container 290 wide keep Good, Bad and
                // Reset on one line.
                Container buttons = new Container("bisect_buttons", 0, 0, 290, 24);
                buttons.layout(new ManagedLayout()).columns(3);

                IconButton goodBtn = new IconButton.Builder()
                        .label("Good")
                        .onClick(() -> markBisectCommit("good"))
                        .size(80, 18)
                        .accentType(ThemeManager.getAccent("nice"))
                        .animateElevation(false)
                        .build();
                buttons.addWidget(goodBtn);

                IconButton badBtn = new IconButton.Builder()
                        .label("Bad")
                        .onClick(() -> markBisectCommit("bad"))
                        .size(80, 18)
                        .accentType(ThemeManager.getAccent("danger"))
                        .animateElevation(false)
                        .build();
                buttons.addWidget(badBtn);

                IconButton resetBtn = new IconButton.Builder()
                        .label("Reset")
                        .onClick(this::resetBisect)
                        .size(80, 18)
                        .animateElevation(false)
                        .build();
                buttons.addWidget(resetBtn);

                panelContent.addWidget(buttons);
            }
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Shows a hint notification and reloads the panel, so it switches to the Good and Bad controls
     * when bisectIsActive reports true.
     */
    private void startBisect() {
        git.bisectStart().thenAccept(output -> ScreenManager.getInstance().execute(() -> {
            new Notification("Bisect Started", "Use Good/Bad to mark commits", Notification.Type.INFO);
            loadBisectStatus();
        })).exceptionally(e -> {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            return null;
        });
    }

    /**
     * Any type other than "good" marks the commit bad. The output text of the mark decides which
     * notification appears.
     */
    private void markBisectCommit(String type) {
        CompletableFuture<String> op = type.equals("good")
                ? git.bisectGood(null)
                : git.bisectBad(null);

        op.thenAccept(output -> ScreenManager.getInstance().execute(() -> {
            if (output.contains("is the first bad commit")) {
                // git's output starts "<hash> is the first bad commit" and then shows that commit,
                // its subject as the first indented line.
                String commit = output.replaceFirst("(?s)(\\w{7})\\w* is the first bad commit.*?\n\n {4}([^\n]*).*", "$1 $2");
                new Notification("Bisect Complete", "Found bad commit: " + commit, Notification.Type.SUCCESS);
            } else {
                new Notification("Marked as " + type.toUpperCase(), "Continue bisecting...", Notification.Type.INFO);
            }
            // The panel is re-queried after every mark, so it shows whatever state bisectIsActive
            // reports next.
            loadBisectStatus();
        })).exceptionally(e -> {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            return null;
        });
    }

    private void resetBisect() {
        // Reloading after the reset brings the panel back to the Start button once bisect is no
        // longer reported active.
        git.bisectReset().thenAccept(output -> ScreenManager.getInstance().execute(() -> {
            new Notification("Bisect Reset", "Returned to original branch", Notification.Type.SUCCESS);
            loadBisectStatus();
        })).exceptionally(e -> {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            return null;
        });
    }

    private void toggleTagPanel() {
        if (tagPanel == null) {
            createTagPanel();
        }
        closeAllPanels();
        tagPanel.show();
    }

    /**
     * One column of tag rows, each row a button widget that carries its own push and delete
     * buttons.
     */
    private void createTagPanel() {
        tagPanel = createSidePanel("tags");
        tagPanel.width(300).y(36);

        Container panelContent = tagPanel.container();
        panelContent.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);

        tagHeader = new beldavex.rescreen.ui.widgets.HeaderBuilder(this)
                .addLeft(new MarkdownWidget("## Tags", 0, 0, 80, 18))
                .addRight(new IconButton.Builder().label("Create Tag").onClick(this::createTagPopup).size(100, 18).animateElevation(false).build())
                .addRight(new IconButton.Builder().label("Refresh").onClick(this::loadTags).size(60, 18).animateElevation(false).build())
                .addRight(new IconButton.Builder().label("Close").onClick(this::closeAllPanels).size(60, 18).animateElevation(false).build());

        tagPanel.setHeader(tagHeader);
        tagHeader.build();
        tagPanel.update();

        loadTags();
    }

    /**
     * Used both at panel creation and by the header's Refresh button. Each call clears the list
     * first, then refills it when the tags arrive.
     */
    private void loadTags() {
        Container panelContent = tagPanel.container();
        panelContent.clearWidgets();

        git.listTags().thenAccept(tags -> ScreenManager.getInstance().execute(() -> {
            if (tags.isEmpty()) {
                panelContent.addWidget(new MarkdownWidget("No tags found.", 0, 0, 200, 20));
            } else {
                for (GitTag tag : tags) {
                    MountableButtonWidget.Builder itemBuilder = new MountableButtonWidget.Builder(tag.name())
                            .description(TimeUtils.timeSense(tag.timestamp().toEpochMilli()));

                    IconButton pushBtn = new IconButton.Builder()
                            .imagePath("up.png")
                            .size(18, 18)
                            .hint("Push tag")
                            .onClick(() -> git.pushTag(tag.name()).thenRun(() -> ScreenManager.getInstance().execute(() ->
                                    new Notification("Pushed", "Tag pushed to remote", Notification.Type.SUCCESS))))
                            .build();
                    itemBuilder.addWidget(pushBtn);

                    IconButton deleteBtn = new IconButton.Builder()
                            .imagePath("delete.png")
                            .size(18, 18)
                            .hint("Delete tag")
                            .onClick(() -> git.deleteTag(tag.name()).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                new Notification("Deleted", "Tag deleted", Notification.Type.SUCCESS);
                                loadTags();
                            })))
                            .build();
                    itemBuilder.addWidget(deleteBtn);

                    panelContent.addWidget(itemBuilder.build());
                }
            }
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * The message field may stay empty. Only an empty name is refused, and then the popup stays
     * open.
     */
    private void createTagPopup() {
        String[] name = {""};
        String[] message = {""};

        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();

        PopupWidget popup = new PopupWidget.Builder("Create Tag")
                .size(300, 150)
                .addTextField("Tag Name", "", s -> name[0] = s)
                .addTextField("Message (optional)", "", s -> message[0] = s)
                .addTitleButton(() -> {
                    if (name[0].isEmpty()) return;
                    git.createTag(name[0], message[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Success", "Tag created", Notification.Type.SUCCESS);
                        loadTags();
                        popupRef.get().hide();
                    })).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
                }, "Create", ThemeManager.getAccent("nice"))
                .build();

        popupRef.set(popup);
        addDrawableChild(popup);
        popup.show();
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The superclass gets the key first. Shortcuts are only checked when it reports the key as
        // unhandled.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;

        // Modifier bits: 2 = Ctrl, 1 = Shift
        boolean ctrl = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;

        // Example: Ctrl+Shift+P arrives with modifiers 3, so ctrl and shift are both true and P
        // pushes. With modifiers 2 the same key pulls. Keys without Ctrl, or other keys with Ctrl,
        // fall through and return false.
        if (ctrl) {
            // Key codes: 80 = P, 70 = F, 75 = K, 83 = S
            switch (keyCode) {
                case 80:
                    if (shift) {
                        runGitOp(git.push(), "Pushed");
                    } else {
                        runGitOp(git.pull(), "Pulled");
                    }
                    return true;
                case 70:
                    // Fetch skips runGitOp. It only refreshes the ahead and behind counts, with no
                    // notification and no view reload.
                    git.fetch().thenRun(this::refreshStatusCounts);
                    return true;
                case 75:
                    commitAll();
                    return true;
                case 83:
                    runGitOp(git.stash(), "Stashed");
                    return true;
            }
        }

        return false;
    }
}
