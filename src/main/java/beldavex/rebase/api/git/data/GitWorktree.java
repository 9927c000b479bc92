package beldavex.rebase.api.git.data;

/**
 * A work tree of the repository: its folder and the branch checked out there.
 */
public record GitWorktree(String path, String branch) {
}
