package beldavex.rebase.resource.provider;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A source of resources: authors, their projects and the projects' versions.
 */
public interface IResourceProvider {

    /**
     * Short lowercase name, used in cache keys and paths.
     */
    String getName();

    /**
     * The author, by id or username, with their projects. Completes with null when the provider
     * gives nothing.
     */
    CompletableFuture<Author> getAuthor(String id);

    /**
     * The project's versions for the game version and loader, newest first. A null game version
     * or loader matches any.
     */
    CompletableFuture<List<OnlineResource.Version>> getVersions(String projectId, String gameVersion, String loader);
}
