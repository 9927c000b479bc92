package beldavex.rebase.api.git.data;

/**
 * One changed path with its state in the index and in the work tree. An untracked path has
 * UNMODIFIED in the index and UNTRACKED in the work tree.
 */
public record GitFileStatus(String path, Status indexStatus, Status workTreeStatus) {

    public enum Status {
        UNMODIFIED, MODIFIED, TYPE_CHANGED, ADDED, DELETED, RENAMED, COPIED, UNMERGED, UNTRACKED;

        /**
         * The state for one letter of `git status --porcelain`.
         */
        public static Status of(char code) {
            return switch (code) {
                case 'M' -> MODIFIED;
                case 'T' -> TYPE_CHANGED;
                case 'A' -> ADDED;
                case 'D' -> DELETED;
                case 'R' -> RENAMED;
                case 'C' -> COPIED;
                case 'U' -> UNMERGED;
                case '?' -> UNTRACKED;
                default -> UNMODIFIED;
            };
        }
    }
}
