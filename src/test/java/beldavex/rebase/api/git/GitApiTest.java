/*
 * Tests GitApi against real repositories built in a JUnit temporary folder by running the git
 * command line. The git helper runs any command and fails the test on a non-zero exit. The repo
 * helper builds the starting point: a main branch, user settings, and one commit of a.txt. The
 * API's futures are unwrapped with join; await returns the result, and failure asserts the call
 * failed and returns its message. Each test drives the API and the shell git in turn, then checks
 * the working tree and the parsed results.
 */
package beldavex.rebase.api.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitFileStatus.Status;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitWorktree;

public class GitApiTest {

    @TempDir
    Path dir;

    /** Runs git in folder and returns its output; fails the test when git fails. */
    public static String git(Path folder, String... args) throws Exception {
        // The git executable is looked up on the PATH by ProcessBuilder, so the tests need git
        // installed.
        List<String> command = new java.util.ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        // Standard error is merged into the output, so a failed command's messages end up in the
        // assertion text.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a command that writes a lot cannot block on a full
        // pipe.
        String out = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test with the command's output as the message.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /** A repository with user settings and one commit of a.txt ("one"). */
    public static Path repo(Path folder) throws Exception {
        Files.createDirectories(folder);
        // The branch is named main explicitly, so later assertions about "main" do not depend on
        // the local git default.
        git(folder, "init", "-q", "-b", "main");
        // A user name and email are set per repository, so commits work without a global git
        // identity.
        git(folder, "config", "user.name", "Tester");
        git(folder, "config", "user.email", "tester@example.org");
        Files.writeString(folder.resolve("a.txt"), "one\n");
        git(folder, "add", "a.txt");
        git(folder, "commit", "-q", "-m", "first");
        return folder;
    }

    static <T> T await(CompletableFuture<T> future) {
        return future.join();
    }

    static String failure(CompletableFuture<?> future) {
        // join wraps the failure in CompletionException; the test asserts that and returns its
        // message for content checks.
        return assertThrows(CompletionException.class, future::join).getMessage();
    }

    @Test
    void statusAddCommitLogDiffResetAndRevert() throws Exception {
        GitApi git = new GitApi(repo(dir));
        Files.writeString(dir.resolve("a.txt"), "two\n");
        Files.writeString(dir.resolve("new.txt"), "new\n");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/b.txt"), "b\n");

        // Judging by these records, the fields are path, index state, then worktree state.
        // Untracked files are listed one by one, including sub/b.txt, and not as a folder.
        List<GitFileStatus> files = await(git.getStatus()).files();
        assertEquals(List.of(new GitFileStatus("a.txt", Status.UNMODIFIED, Status.MODIFIED),
                new GitFileStatus("new.txt", Status.UNMODIFIED, Status.UNTRACKED),
                new GitFileStatus("sub/b.txt", Status.UNMODIFIED, Status.UNTRACKED)), files);
        // A null commit gives the working tree diff; an untracked file shows as entirely added.
        assertTrue(await(git.getDiff("a.txt", null)).contains("-one\n+two"));
        assertTrue(await(git.getDiff("new.txt", null)).contains("+new"));

        // add must finish before commit starts, hence thenCompose.
        await(git.add(List.of("a.txt", "new.txt")).thenCompose(v -> git.commit("second")));
        assertEquals(List.of("sub/b.txt"), await(git.getStatus()).files().stream().map(GitFileStatus::path).toList());
        var log = await(git.getLog(50, null));
        // The log lists commits newest first.
        assertEquals(List.of("second", "first"), log.stream().map(c -> c.subject()).toList());
        assertEquals("Tester", log.getFirst().authorName());
        // The short hash must be a prefix of the full hash.
        assertTrue(log.getFirst().hash().startsWith(log.getFirst().shortHash()));
        // Lists the files changed by one commit; the root commit lists only a.txt.
        assertEquals(List.of("a.txt", "new.txt"), await(git.getCommitFiles(log.getFirst().hash())));
        assertEquals(List.of("a.txt"), await(git.getCommitFiles(log.get(1).hash())));
        assertTrue(await(git.getDiff("a.txt", log.getFirst().hash())).contains("+two"));
        // The first argument caps how many commits are returned.
        assertEquals(1, await(git.getLog(1, null)).size());

        // A staged rename is listed once, under its new name; a staged change reads in the index.
        git(dir, "mv", "new.txt", "renamed.txt");
        Files.writeString(dir.resolve("a.txt"), "three\n");
        git(dir, "add", "a.txt");
        // The untracked file is deleted, so it drops out of the status.
        Files.delete(dir.resolve("sub/b.txt"));
        assertEquals(List.of(new GitFileStatus("a.txt", Status.MODIFIED, Status.UNMODIFIED),
                new GitFileStatus("renamed.txt", Status.RENAMED, Status.UNMODIFIED)), await(git.getStatus()).files());

        Files.writeString(dir.resolve("left.txt"), "untracked\n");
        // Reverting a.txt throws away both the staged "three" and the worktree change, bringing
        // back the committed "two".
        await(git.revert("a.txt"));
        assertEquals("two\n", Files.readString(dir.resolve("a.txt")));
        // After the reset, the assertions expect new.txt back on disk and only the untracked
        // left.txt listed. Naming left.txt, which is untracked, does not make the call fail.
        await(git.reset(List.of("renamed.txt", "new.txt", "left.txt")));
        assertEquals(List.of("left.txt"), await(git.getStatus()).files().stream().map(GitFileStatus::path).toList());
        assertTrue(Files.exists(dir.resolve("new.txt")));

        // A commit with nothing staged fails, and git's own message comes through the future's
        // exception.
        assertTrue(failure(git.commit("nothing")).contains("nothing added to commit"));
    }

    @Test
    void branchesAndAheadBehindOfTheUpstream() throws Exception {
        Path origin = repo(dir.resolve("origin"));
        Path clone = dir.resolve("clone");
        // Cloning gives main an upstream branch, which the ahead and behind counts are measured
        // against.
        git(dir, "clone", "-q", origin.toString(), clone.toString());
        git(clone, "config", "user.name", "Tester");
        git(clone, "config", "user.email", "tester@example.org");
        GitApi git = new GitApi(clone);

        await(git.createBranch("feature"));
        // Branches come back sorted by name, with a flag marking the checked-out one.
        assertEquals(List.of(new GitBranch("feature", false), new GitBranch("main", true)), await(git.getBranches()));
        await(git.checkout("feature"));
        assertEquals(List.of(new GitBranch("feature", true), new GitBranch("main", false)), await(git.getBranches()));
        await(git.checkout("main"));

        Files.writeString(clone.resolve("a.txt"), "mine\n");
        await(git.add(List.of("a.txt")).thenCompose(v -> git.commit("mine")));
        Files.writeString(origin.resolve("a.txt"), "theirs\n");
        git(origin, "commit", "-q", "-am", "theirs");
        // The fetch is needed; without it the origin's new commit is unknown and behind would be
        // 0. One commit on each side gives 1 ahead and 1 behind.
        await(git.fetch());
        var status = await(git.getStatus());
        assertEquals(1, status.ahead());
        assertEquals(1, status.behind());
    }

    @Test
    void stashesAreListedAndAppliedByIndex() throws Exception {
        GitApi git = new GitApi(repo(dir));
        Files.writeString(dir.resolve("a.txt"), "first change\n");
        await(git.stash());
        Files.writeString(dir.resolve("a.txt"), "second change\n");
        // The second stash becomes entry 0, and the API's own stash moves to entry 1.
        git(dir, "stash", "push", "-q", "-m", "named");
        List<GitStashEntry> stashes = await(git.listStash());
        // The fields are index, branch and message; the named stash keeps its message as given.
        assertEquals(new GitStashEntry(0, "main", "named"), stashes.get(0));
        assertEquals(1, stashes.get(1).index());
        // An unnamed stash's message ends with the subject of the commit it was made on, here
        // "first".
        assertTrue(stashes.get(1).message().endsWith("first"));

        // Stashes are applied by index, not popped: the older change comes back and both entries
        // remain.
        await(git.applyStash(1));
        assertEquals("first change\n", Files.readString(dir.resolve("a.txt")));
        assertEquals(2, await(git.listStash()).size());
    }

    @Test
    void tagsAndWorktrees() throws Exception {
        GitApi git = new GitApi(repo(dir.resolve("repo")));
        // An empty message and a real message are both accepted; only v2 is checked as an
        // annotated tag object.
        await(git.createTag("v1", ""));
        await(git.createTag("v2", "release two"));
        // The names are sorted before comparing, so the test does not depend on the order of the
        // listing.
        assertEquals(List.of("v1", "v2"), await(git.listTags()).stream().map(t -> t.name()).sorted().toList());
        assertEquals("tag", git(dir.resolve("repo"), "cat-file", "-t", "v2").strip());
        await(git.deleteTag("v1"));
        assertEquals(List.of("v2"), await(git.listTags()).stream().map(t -> t.name()).toList());

        await(git.createBranch("side"));
        Path other = dir.resolve("other");
        await(git.addWorktree(other.toString(), "side"));
        List<GitWorktree> worktrees = await(git.listWorktrees());
        assertEquals(2, worktrees.size());
        // The repository's own worktree is listed first.
        assertEquals("main", worktrees.get(0).branch());
        // The path is compared after toRealPath because the listing gives the resolved path, which
        // can differ from the temp path when it passes through a symlink.
        assertEquals(new GitWorktree(other.toRealPath().toString(), "side"), worktrees.get(1));
        await(git.removeWorktree(other.toString()));
        assertEquals(1, await(git.listWorktrees()).size());
    }

    @Test
    void bisectFindsTheFirstBadCommit() throws Exception {
        GitApi git = new GitApi(repo(dir));
        // Together with the first commit this gives four commits with contents one, two, three and
        // four; HEAD~3 is the "one" commit.
        for (String text : List.of("two", "three", "four")) {
            Files.writeString(dir.resolve("a.txt"), text + "\n");
            git(dir, "commit", "-q", "-am", text);
        }
        assertFalse(await(git.bisectIsActive()));
        await(git.bisectStart());
        assertTrue(await(git.bisectIsActive()));
        // null marks the currently checked-out commit, here HEAD with "four".
        await(git.bisectBad(null));
        await(git.bisectGood("HEAD~3"));
        String output = "";
        while (!output.contains("is the first bad commit")) {
            // Contents "one" and "two" count as good and any later content as bad, so the search
            // must end at the "three" commit.
            boolean bad = !Files.readString(dir.resolve("a.txt")).equals("two\n");
            output = await(bad ? git.bisectBad(null) : git.bisectGood(null));
        }
        assertTrue(output.contains("three"));
        await(git.bisectReset());
        assertFalse(await(git.bisectIsActive()));
        // Resetting the bisect returns to the commit that was checked out before it, with "four".
        assertEquals("four\n", Files.readString(dir.resolve("a.txt")));
    }

    @Test
    void initAndCloneIntoAFolderThatHoldsFiles() throws Exception {
        Path source = repo(dir.resolve("source"));
        Path folder = Files.createDirectories(dir.resolve("instance"));
        // instance.json stands for a file already in the folder before the clone.
        Files.writeString(folder.resolve("instance.json"), "{}");
        GitApi git = new GitApi(folder);
        assertTrue(await(git.isGitInstalled()));
        assertFalse(await(git.isGitRepo()));

        Files.writeString(folder.resolve("a.txt"), "mine\n");
        // A local a.txt that the cloned tree would overwrite makes the clone fail, and the folder
        // is left as it was and not made a repository.
        failure(git.clone(source.toString()));
        assertFalse(await(git.isGitRepo()));
        assertEquals("mine\n", Files.readString(folder.resolve("a.txt")));
        Files.delete(folder.resolve("a.txt"));
        // With the clash removed, cloning into a folder that still holds a file works, and that
        // file stays untracked.
        await(git.clone(source.toString()));
        assertTrue(await(git.isGitRepo()));
        assertEquals("one\n", Files.readString(folder.resolve("a.txt")));
        assertEquals("instance.json", await(git.getStatus()).files().getFirst().path());
        assertEquals(1, await(git.getLog(50, null)).size());
        try (var entries = Files.list(folder)) {
            // Three entries are expected: .git, a.txt and instance.json.
            assertEquals(3, entries.count());
        }

        Path fresh = Files.createDirectories(dir.resolve("fresh"));
        GitApi freshGit = new GitApi(fresh);
        await(freshGit.init());
        assertTrue(await(freshGit.isGitRepo()));
        assertTrue(await(freshGit.getLog(50, null)).isEmpty());
        // A freshly initialised repository has no commits and no branches listed until its first
        // commit.
        assertTrue(await(freshGit.getBranches()).isEmpty());
    }
}
