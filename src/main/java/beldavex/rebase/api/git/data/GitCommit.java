package beldavex.rebase.api.git.data;

import java.time.Instant;

/**
 * One commit of the log. timestamp is the author date.
 */
public record GitCommit(String hash, String shortHash, String authorName, Instant timestamp, String subject) {
}
