package beldavex.rebase.api.git.data;

import java.time.Instant;

/**
 * A tag; timestamp is the tagger date of an annotated tag or the date of the tagged commit.
 */
public record GitTag(String name, Instant timestamp) {
}
