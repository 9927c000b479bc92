package beldavex.rebase.ui.screens.git;

import static beldavex.rebase.api.git.GitApiTest.git;
import static beldavex.rebase.api.git.GitApiTest.repo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.instance.Instance;
import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

class GitControlScreenTest {

    @TempDir
    Path dir;

    /** Opens the screen on a repository with a commit, a modified a.txt and a new new.txt. */
    private void open() throws Exception {
        repo(dir);
        Files.writeString(dir.resolve("a.txt"), "changed\n");
        Files.writeString(dir.resolve("new.txt"), "new\n");
        ScreenManager.getInstance().runAndWait(() -> ScreenManager.getInstance().setScreen(new GitControlScreen(null, Instance.load(dir))));
        until("\"new.txt\" - \"Untracked\"");
    }

    /** Shows the screen until it lists text (git answers on its own thread). */
    private static String until(String text) throws InterruptedException {
        return until(text, true);
    }

    private static String until(String text, boolean listed) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String shown = Main.command("show");
            if (shown.contains(text) == listed) return shown;
            Thread.sleep(50);
        }
        return fail((listed ? "never shown: " : "still shown: ") + text);
    }

    @Test
    void commitSelectedCommitsOnlyTheTickedFilesAndHistoryShowsIt() throws Exception {
        open();
        assertTrue(until("\"a.txt\" - \"Modified\"").contains("button \"main\""));
        Main.command("toggle new.txt");
        Main.command("type Commit summary... Change a");
        Main.command("click Commit Selected");
        until("input \"Commit summary...\" = \"\"");
        Main.command("tab History");
        until("item \"Change a\"");
        assertEquals("a.txt\n", git(dir, "show", "--name-only", "--format=", "HEAD"));
        assertEquals("?? new.txt\n", git(dir, "status", "--porcelain"));
    }

    @Test
    void commitAllAndStashPopReloadTheirLists() throws Exception {
        open();
        git(dir, "stash", "push", "-q", "-m", "first");
        Files.writeString(dir.resolve("a.txt"), "again\n");
        git(dir, "stash", "push", "-q", "-m", "second");
        Main.command("click main");
        until("item \"Bisect\"");
        Main.command("click Stash Manager");
        until("text \"first\\n*main*\"");
        Main.command("click Pop");
        until("text \"second", false);
        assertFalse(until("text \"first\\n*main*\"").contains("second"));
        assertEquals("again\n", Files.readString(dir.resolve("a.txt")));

        Main.command("type Commit summary... Everything");
        Main.command("click main");
        until("item \"Bisect\"");
        Main.command("click Commit All");
        Main.command("tab History");
        until("item \"Everything\"");
        assertEquals("", git(dir, "status", "--porcelain"));
    }

    @Test
    void bisectButtonsShareOneRow() throws Exception {
        open();
        Main.command("click main");
        until("item \"Bisect\"");
        Main.command("click Bisect");
        until("button \"Start\"");
        Main.command("click Start");
        until("button \"Reset\"");
        ReScreen screen = (ReScreen) ScreenManager.getInstance().getCurrentScreen();
        Container buttons = (Container) screen.sidePanels.stream().filter(p -> p.id.equals("bisect")).findFirst().orElseThrow()
                .container().getWidgets().getFirst();
        for (AnimatedWidget button : buttons.getWidgets()) {
            assertTrue(button.getY() + button.getHeight() <= buttons.getY() + buttons.getHeight(), button.message);
        }
        Main.command("click Reset");
        until("button \"Start\"");
    }
}
