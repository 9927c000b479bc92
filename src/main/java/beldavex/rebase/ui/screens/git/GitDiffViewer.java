package beldavex.rebase.ui.screens.git;

import java.util.List;

import beldavex.rebase.api.git.GitApi;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.Notification;

/**
 * The diff of one file in a popup on the current screen: the work tree against HEAD when
 * commitHash is null, otherwise the change that commit made to the file.
 */
public class GitDiffViewer {
    private final GitApi git;
    private final String path;
    private final String commitHash;

    public GitDiffViewer(GitApi git, String path, String commitHash) {
        this.git = git;
        this.path = path;
        this.commitHash = commitHash;
    }

    /**
     * Asks git for the diff and opens the popup once it arrives. A failure shows git's error as
     * a notification instead.
     */
    public void show() {
        git.getDiff(path, commitHash).thenAccept(diff -> ScreenManager.getInstance().execute(() -> {
            String title = commitHash != null ? "Diff: " + path + " @ " + commitHash.substring(0, Math.min(7, commitHash.length())) : "Diff: " + path;
            PopupWidget popup = new PopupWidget.Builder(title).size(600, 400).setResizable(true).build();
            Container content = new Container(0, 0, 580, 350);
            content.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);
            // A code block keeps the diff's + and - lines from reading as Markdown lists. Height 0
            // lets the text take the lines it needs.
            content.addWidget(new MarkdownWidget(diff.isEmpty() ? "No changes." : "```diff\n" + diff + "```", 0, 0, 560, 0));
            popup.addRow("", List.of(content), 350, true);
            ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
            popup.show();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }
}
