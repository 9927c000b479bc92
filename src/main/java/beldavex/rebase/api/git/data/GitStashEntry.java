package beldavex.rebase.api.git.data;

/**
 * One stash; index is n in stash@{n}, branch the branch it was made on.
 */
public record GitStashEntry(int index, String branch, String message) {
}
