package beldavex.rebase.api.git.data;

import java.util.List;

/**
 * The changed paths and how many commits the current branch is ahead of and behind its upstream.
 */
public record GitStatus(List<GitFileStatus> files, int ahead, int behind) {
}
