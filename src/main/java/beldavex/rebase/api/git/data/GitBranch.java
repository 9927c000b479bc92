package beldavex.rebase.api.git.data;

/**
 * A local branch; current is true for the branch HEAD points at.
 */
public record GitBranch(String name, boolean current) {
}
