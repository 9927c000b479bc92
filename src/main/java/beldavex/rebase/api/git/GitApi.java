package beldavex.rebase.api.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;

/**
 * Runs the git command line in one folder. Every operation returns at once; the commands run one
 * at a time on this folder's own thread, and a future fails with git's error text (a
 * CompletionException carrying it as its message) when git exits with a non-zero code.
 */
public class GitApi {
    private static final Pattern AHEAD = Pattern.compile("ahead (\\d+)");
    private static final Pattern BEHIND = Pattern.compile("behind (\\d+)");
    private static final Pattern STASH = Pattern.compile("stash@\\{(\\d+)}\u001f(?:(?:WIP on|On) (.+?): )?(.*)");

    private final Path folder;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "git");
        thread.setDaemon(true);
        return thread;
    });

    public GitApi(Path folder) {
        this.folder = folder;
    }

    /**
     * Runs `git --version` outside the folder, so a missing folder does not read as a missing git.
     */
    public CompletableFuture<Boolean> isGitInstalled() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                exec(null, 0, List.of("--version"));
                return true;
            } catch (CompletionException e) {
                return false;
            }
        }, executor);
    }

    public CompletableFuture<Boolean> isGitRepo() {
        return run("rev-parse", "--is-inside-work-tree").handle((out, e) -> e == null && out.strip().equals("true"));
    }

    /**
     * Changed paths, untracked files listed one by one. An untracked path is UNMODIFIED in the
     * index; a renamed or copied path is listed under its new name.
     */
    public CompletableFuture<GitStatus> getStatus() {
        return run("status", "--porcelain=v1", "-z", "--branch", "--untracked-files=all").thenApply(out -> {
            List<GitFileStatus> files = new ArrayList<>();
            int ahead = 0;
            int behind = 0;
            String[] entries = out.split("\0");
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i];
                if (entry.startsWith("## ")) {
                    ahead = count(AHEAD, entry);
                    behind = count(BEHIND, entry);
                } else if (entry.length() > 3) {
                    char x = entry.charAt(0);
                    files.add(new GitFileStatus(entry.substring(3), GitFileStatus.Status.of(x == '?' ? ' ' : x), GitFileStatus.Status.of(entry.charAt(1))));
                    // -z puts the original path of a rename or copy in the next entry.
                    if (x == 'R' || x == 'C') i++;
                }
            }
            return new GitStatus(files, ahead, behind);
        });
    }

    public CompletableFuture<Void> add(List<String> paths) {
        return runVoid(withPaths(List.of("add", "--"), paths));
    }

    public CompletableFuture<Void> commit(String message) {
        return runVoid(List.of("commit", "-m", message));
    }

    /**
     * Commits only the listed paths: what else is staged stays staged.
     */
    public CompletableFuture<Void> commit(String message, List<String> paths) {
        return runVoid(withPaths(List.of("commit", "-m", message, "--"), paths));
    }

    /**
     * Brings every listed path that git knows back to HEAD, in the index and the work tree (a path
     * only added to the index goes away). Untracked paths are left alone.
     */
    public CompletableFuture<Void> reset(List<String> paths) {
        return run(withPaths(List.of("ls-files", "-z", "--with-tree=HEAD", "--"), paths)).thenCompose(out -> out.isEmpty()
                ? CompletableFuture.completedFuture(null)
                : runVoid(withPaths(List.of("restore", "--source=HEAD", "--staged", "--worktree", "--"), split(out))));
    }

    /**
     * Discards every change of one path: index and work tree are brought back to HEAD.
     */
    public CompletableFuture<Void> revert(String path) {
        return runVoid(List.of("restore", "--source=HEAD", "--staged", "--worktree", "--", path));
    }

    /**
     * The newest maxCount commits reachable from ref (HEAD when null). A branch without commits
     * has an empty history.
     */
    public CompletableFuture<List<GitCommit>> getLog(int maxCount, String ref) {
        return run(1, List.of("rev-parse", "--verify", "-q", ref != null ? ref : "HEAD")).thenCompose(id -> id.isBlank()
                ? CompletableFuture.completedFuture("")
                : run("log", "--max-count=" + maxCount, "--format=%H%x1f%h%x1f%an%x1f%at%x1f%s", id.strip(), "--")).thenApply(out -> out.lines().map(line -> {
                    String[] f = line.split("\u001f", 5);
                    return new GitCommit(f[0], f[1], f[2], Instant.ofEpochSecond(Long.parseLong(f[3])), f[4]);
                }).toList());
    }

    public CompletableFuture<List<String>> getCommitFiles(String hash) {
        return run("diff-tree", "--no-commit-id", "--name-only", "-r", "-z", "--root", hash).thenApply(GitApi::split);
    }

    /**
     * Local branches; during a detached HEAD git lists that as the current entry.
     */
    public CompletableFuture<List<GitBranch>> getBranches() {
        return run("branch", "--format=%(HEAD)%(refname:short)").thenApply(out -> out.lines()
                .map(line -> new GitBranch(line.substring(1), line.charAt(0) == '*')).toList());
    }

    /**
     * Creates the branch at HEAD without switching to it.
     */
    public CompletableFuture<Void> createBranch(String name) {
        return runVoid(List.of("branch", name));
    }

    public CompletableFuture<Void> checkout(String branch) {
        return runVoid(List.of("checkout", branch));
    }

    /**
     * git refuses to delete a branch that is not merged.
     */
    public CompletableFuture<Void> deleteBranch(String name) {
        return runVoid(List.of("branch", "-d", name));
    }

    public CompletableFuture<Void> addRemote(String name, String url) {
        return runVoid(List.of("remote", "add", name, url));
    }

    public CompletableFuture<Void> init() {
        return runVoid(List.of("init"));
    }

    /**
     * Clones url into the folder, which may already hold files: git clones without a checkout into
     * a new folder inside it, fills the folder from HEAD, and only then the .git folder moves up.
     * git refuses to overwrite a file that is already there, and the folder then stays as it was.
     */
    public CompletableFuture<Void> clone(String url) {
        return CompletableFuture.supplyAsync(() -> {
            Path temp = null;
            try {
                temp = Files.createTempDirectory(folder, ".clone");
                exec(folder.toFile(), 0, List.of("clone", "--no-checkout", url, temp.toString()));
                exec(folder.toFile(), 0, List.of("--git-dir=" + temp.resolve(".git"), "--work-tree=" + folder, "read-tree", "-m", "-u", "HEAD"));
                Files.move(temp.resolve(".git"), folder.resolve(".git"));
                return null;
            } catch (IOException e) {
                throw new CompletionException(e.getMessage(), e);
            } finally {
                if (temp != null) delete(temp);
            }
        }, executor);
    }

    public CompletableFuture<Void> pull() {
        return runVoid(List.of("pull"));
    }

    /**
     * A branch without an upstream gets the one of the same name on the remote.
     */
    public CompletableFuture<Void> push() {
        return runVoid(List.of("-c", "push.autoSetupRemote=true", "push"));
    }

    public CompletableFuture<Void> fetch() {
        return runVoid(List.of("fetch"));
    }

    /**
     * Stashes the changes of tracked files; untracked files stay.
     */
    public CompletableFuture<Void> stash() {
        return runVoid(List.of("stash", "push"));
    }

    public CompletableFuture<List<GitStashEntry>> listStash() {
        return run("stash", "list", "--format=%gd%x1f%gs").thenApply(out -> out.lines().map(STASH::matcher).filter(Matcher::matches)
                .map(m -> new GitStashEntry(Integer.parseInt(m.group(1)), m.group(2) != null ? m.group(2) : "", m.group(3))).toList());
    }

    public CompletableFuture<Void> applyStash(int index) {
        return runVoid(List.of("stash", "apply", "stash@{" + index + "}"));
    }

    /**
     * Pops the newest stash.
     */
    public CompletableFuture<Void> popStash() {
        return runVoid(List.of("stash", "pop"));
    }

    public CompletableFuture<Void> popStash(int index) {
        return runVoid(List.of("stash", "pop", "stash@{" + index + "}"));
    }

    public CompletableFuture<Void> dropStash(int index) {
        return runVoid(List.of("stash", "drop", "stash@{" + index + "}"));
    }

    /**
     * Every work tree with its short branch name, or "(detached)" / "(bare)".
     */
    public CompletableFuture<List<GitWorktree>> listWorktrees() {
        return run("worktree", "list", "--porcelain").thenApply(out -> {
            List<GitWorktree> worktrees = new ArrayList<>();
            String path = null;
            for (String line : out.lines().toList()) {
                if (line.startsWith("worktree ")) path = line.substring(9);
                else if (line.startsWith("branch ")) worktrees.add(new GitWorktree(path, line.substring(7).replaceFirst("^refs/heads/", "")));
                else if (line.equals("detached") || line.equals("bare")) worktrees.add(new GitWorktree(path, "(" + line + ")"));
            }
            return worktrees;
        });
    }

    /**
     * Checks out an existing branch in a new work tree at path (relative paths are taken from the
     * folder).
     */
    public CompletableFuture<Void> addWorktree(String path, String branch) {
        return runVoid(List.of("worktree", "add", path, branch));
    }

    public CompletableFuture<Void> removeWorktree(String path) {
        return runVoid(List.of("worktree", "remove", path));
    }

    /**
     * Tags, newest first.
     */
    public CompletableFuture<List<GitTag>> listTags() {
        return run("for-each-ref", "--sort=-creatordate", "--format=%(refname:short)%1f%(creatordate:unix)", "refs/tags").thenApply(out -> out.lines().map(line -> {
            String[] f = line.split("\u001f");
            return new GitTag(f[0], Instant.ofEpochSecond(Long.parseLong(f[1])));
        }).toList());
    }

    /**
     * An empty message makes a lightweight tag, any other an annotated one.
     */
    public CompletableFuture<Void> createTag(String name, String message) {
        return runVoid(message.isEmpty() ? List.of("tag", name) : List.of("tag", "-a", name, "-m", message));
    }

    public CompletableFuture<Void> deleteTag(String name) {
        return runVoid(List.of("tag", "-d", name));
    }

    public CompletableFuture<Void> pushTag(String name) {
        return runVoid(List.of("push", "origin", "refs/tags/" + name));
    }

    /**
     * A bisect is active while `git bisect log` has something to show.
     */
    public CompletableFuture<Boolean> bisectIsActive() {
        return run("bisect", "log").handle((out, e) -> e == null);
    }

    public CompletableFuture<String> bisectStart() {
        return run("bisect", "start");
    }

    /**
     * Marks commit (HEAD when null) good and returns git's output.
     */
    public CompletableFuture<String> bisectGood(String commit) {
        return run(commit != null ? List.of("bisect", "good", commit) : List.of("bisect", "good"));
    }

    public CompletableFuture<String> bisectBad(String commit) {
        return run(commit != null ? List.of("bisect", "bad", commit) : List.of("bisect", "bad"));
    }

    public CompletableFuture<String> bisectReset() {
        return run("bisect", "reset");
    }

    /**
     * The diff of path in commitHash, or with commitHash null of the work tree against HEAD; an
     * untracked file is shown against an empty one.
     */
    public CompletableFuture<String> getDiff(String path, String commitHash) {
        if (commitHash != null) return run("show", "--format=", commitHash, "--", path);
        return run("ls-files", "-z", "--", path).thenCompose(tracked -> tracked.isEmpty()
                ? run(1, List.of("diff", "--no-index", "--", "/dev/null", path))
                : run("diff", "HEAD", "--", path));
    }

    private CompletableFuture<String> run(String... args) {
        return run(0, List.of(args));
    }

    private CompletableFuture<String> run(List<String> args) {
        return run(0, args);
    }

    private CompletableFuture<Void> runVoid(List<String> args) {
        return run(0, args).thenAccept(out -> { });
    }

    /**
     * Exit codes up to okExit count as success (`git diff --no-index` exits 1 when files differ).
     */
    private CompletableFuture<String> run(int okExit, List<String> args) {
        return CompletableFuture.supplyAsync(() -> exec(folder.toFile(), okExit, args), executor);
    }

    /**
     * Runs git and returns its standard output. Standard error goes to a temporary file, so a
     * full pipe never blocks git. The message of a failure is git's error text, or its output
     * when it wrote no error (as `git bisect` does).
     */
    private static String exec(File dir, int okExit, List<String> args) {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(args);
        try {
            Path errors = Files.createTempFile("git", ".err");
            try {
                ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectError(errors.toFile());
                // No prompt may wait for an answer, output stays in English (the screen looks
                // for git's wording), and paths are taken as they are, not as patterns.
                builder.environment().put("GIT_TERMINAL_PROMPT", "0");
                builder.environment().put("LC_ALL", "C");
                builder.environment().put("GIT_LITERAL_PATHSPECS", "1");
                Process process = builder.start();
                process.getOutputStream().close();
                String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                int code = process.waitFor();
                if (code > okExit) {
                    String err = new String(Files.readAllBytes(errors), StandardCharsets.UTF_8).strip();
                    throw new CompletionException(!err.isEmpty() ? err : !out.isBlank() ? out.strip() : "git " + args.getFirst() + " exited with code " + code, null);
                }
                return out;
            } finally {
                Files.deleteIfExists(errors);
            }
        } catch (IOException e) {
            throw new CompletionException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        }
    }

    private static int count(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static List<String> split(String nulSeparated) {
        return nulSeparated.isEmpty() ? List.of() : List.of(nulSeparated.split("\0"));
    }

    private static List<String> withPaths(List<String> args, List<String> paths) {
        List<String> all = new ArrayList<>(args);
        all.addAll(paths);
        return all;
    }

    private static void delete(Path path) {
        try (Stream<Path> files = Files.walk(path)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException ignored) {
            // What cannot be deleted stays behind.
        }
    }
}
