/*
 * Drives GitControlScreen on temporary repositories built with the repo and git helpers from
 * GitApiTest, and checks both the rendered screen and git's own output. Git answers on its own
 * thread, so each step polls the show output through until, or watches Notification.created
 * through notified, instead of asserting right after a command. The tests cover selective and full
 * commits, stash pop and drop, pushing a fresh repository to a bare remote, and bisect.
 */
package beldavex.rebase.ui.screens.git;

import static beldavex.rebase.api.git.GitApiTest.git;
import static beldavex.rebase.api.git.GitApiTest.repo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.instance.Instance;
import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

class GitControlScreenTest {

    @TempDir
    Path dir;

    /** Opens the screen on a repository with a modified a.txt, new new.txt and [1].txt, and a staged 1.txt. */
    private void open() throws Exception {
        repo(dir);
        Files.writeString(dir.resolve("a.txt"), "changed\n");
        Files.writeString(dir.resolve("new.txt"), "new\n");
        Files.writeString(dir.resolve("[1].txt"), "");
        Files.writeString(dir.resolve("1.txt"), "");
        git(dir, "add", "1.txt");
        // Waiting for new.txt to be listed as Untracked means the first status load has finished
        // before any test acts.
        open(dir, "\"new.txt\" - \"Untracked\"");
    }

    private static void open(Path folder, String text) throws Exception {
        ScreenManager.getInstance().runAndWait(() -> ScreenManager.getInstance().setScreen(new GitControlScreen(null, Instance.load(folder))));
        until(text);
    }

    /** Shows the screen until it lists text (git answers on its own thread). */
    private static String until(String text) throws InterruptedException {
        return until(text, true);
    }

    /**
     * With listed false, the loop waits for the text to disappear instead. 200 rounds of 50 ms
     * allow about ten seconds, and fail throws, so its generic return only satisfies the compiler.
     */
    private static String until(String text, boolean listed) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String shown = Main.command("show");
            if (shown.contains(text) == listed) return shown;
            Thread.sleep(50);
        }
        return fail((listed ? "never shown: " : "still shown: ") + text);
    }

    /** Waits until a notification says text. */
    private static void notified(String text) throws InterruptedException {
        // Each round rescans every notification created so far and fails once the counter reaches
        // 200, about ten seconds.
        for (int i = 0; Notification.created.stream().noneMatch(n -> n.message.equals(text)); i++) {
            if (i == 200) fail("no notification: " + text);
            Thread.sleep(50);
        }
    }

    @Test
    void commitSelectedCommitsOnlyTheTickedFilesAndHistoryShowsIt() throws Exception {
        open();
        assertTrue(until("\"a.txt\" - \"Modified\"").contains("button \"main\""));
        // Toggling unticks new.txt and 1.txt, so the commit takes only [1].txt and a.txt, while
        // 1.txt stays staged and new.txt stays untracked.
        Main.command("toggle new.txt");
        Main.command("toggle 1.txt");
        Main.command("type Commit summary... Change a");
        Main.command("click Commit Selected");
        until("input \"Commit summary...\" = \"\"");
        Main.command("tab History");
        until("item \"Change a\"");
        assertEquals("[1].txt\na.txt\n", git(dir, "show", "--name-only", "--format=", "HEAD"));
        assertEquals("A  1.txt\n?? new.txt\n", git(dir, "status", "--porcelain"));
    }

    @Test
    void commitAllAndStashesReloadTheirLists() throws Exception {
        open();
        // Both stashes are made outside the screen, so listing them checks that the stash manager
        // reloads from git.
        git(dir, "stash", "push", "-q", "-m", "first");
        Files.writeString(dir.resolve("a.txt"), "again\n");
        git(dir, "stash", "push", "-q", "-m", "second");
        Main.command("click main");
        until("item \"Bisect\"");
        Main.command("click Stash Manager");
        until("text \"first\\n*main*\"");
        // Pop #2 brings back "changed" in a.txt, which is the content of the stash named first, so
        // the numbering starts at 1 with the newest stash first.
        Main.command("click Pop #2");
        until("\"first", false);
        assertEquals("changed\n", Files.readString(dir.resolve("a.txt")));
        Main.command("key 83 2");
        until(" first\\n*main*\"");
        Main.command("click Drop #2");
        until("second", false);
        // The regex accepts any abbreviated hash but requires exactly one stash line.
        assertTrue(git(dir, "stash", "list").matches("stash@\\{0}: WIP on main: \\w+ first\n"));

        Main.command("type Commit summary... Everything");
        Main.command("click main");
        until("item \"Bisect\"");
        Main.command("click Commit All");
        Main.command("tab History");
        until("item \"Everything\"");
        // An empty porcelain status shows that Commit All also took the untracked files and the
        // staged 1.txt.
        assertEquals("", git(dir, "status", "--porcelain"));
    }

    @Test
    void pushSetsTheUpstreamOfANewRepository() throws Exception {
        git(dir, "init", "-q", "--bare", "bare");
        Path work = Files.createDirectories(dir.resolve("work"));
        Files.writeString(work.resolve("a.txt"), "a\n");
        open(work, "Initialize Repository");
        Main.command("click Initialize Repository");
        until("\"a.txt\" - \"Untracked\"");
        // The identity is set only after Initialize Repository has created the repository, because
        // git config without --global writes into it.
        git(work, "config", "user.name", "Tester");
        git(work, "config", "user.email", "tester@example.org");
        Main.command("click Add Remote");
        Main.command("type URL " + dir.resolve("bare"));
        Main.command("click Add");
        Main.command("type Commit summary... one");
        Main.command("click Commit Selected");
        until("input \"Commit summary...\" = \"\"");
        Main.command("key 80 3");
        notified("Pushed");
        // The bare repository's log holds the commit "one", so the push reached the remote on a
        // repository that had no upstream before.
        assertEquals("one\n", git(dir.resolve("bare"), "log", "--all", "--format=%s"));
    }

    @Test
    void bisectNamesTheFirstBadCommit() throws Exception {
        repo(dir);
        // This adds four commits on top of the repo helper's commit, so HEAD~4 is that starting
        // commit.
        for (String text : new String[] {"two", "three", "four", "five"}) {
            Files.writeString(dir.resolve("a.txt"), text);
            git(dir, "commit", "-q", "-am", text);
        }
        open(dir, "No changes detected.");
        Main.command("click main");
        until("item \"Bisect\"");
        Main.command("click Bisect");
        until("button \"Start\"");
        Main.command("click Start");
        until("button \"Bad\"");
        // Once five is marked bad and the start is marked good, git checks out a midpoint; marking
        // that good and then pressing Bad on the next checkout narrows the range to one commit.
        git(dir, "bisect", "bad");
        git(dir, "bisect", "good", "HEAD~4");
        git(dir, "bisect", "good");
        Main.command("click Bad");
        // HEAD is read after Bad and still points at four, the commit just marked bad, so its
        // 7-character hash and subject make up the expected message.
        notified("Found bad commit: " + git(dir, "rev-parse", "--short=7", "HEAD").strip() + " four");
    }
}
