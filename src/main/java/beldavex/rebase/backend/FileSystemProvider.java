/*
 * Declares an asynchronous contract for browsing and changing a file tree, where every operation
 * returns a CompletableFuture and listings come back as FileEntry rows. The overloads that take a
 * progress callback or a cancellation check are defaults that drop those extra arguments and
 * delegate to the plainer overload. An implementation therefore reports progress or stops early
 * only if it overrides those overloads itself. The cache, metadata and executable hooks are also
 * defaults, and they do nothing or return null.
 */
package beldavex.rebase.backend;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface FileSystemProvider {

    /**
     * One row of a listing. All fields are public and mutable, and size and created are held as
     * strings rather than as numbers or times.
     */
    class FileEntry {
        public Path path;
        public boolean isDirectory;
        public String size;
        public String created;
        public String displayName;
        /**
         * Each entry gets its own empty map, and the constructor never fills it.
         */
        public Map<String, String> metadata = new HashMap<>();

        public FileEntry(Path path, boolean isDirectory, String size, String created, String displayName) {
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.created = created;
            this.displayName = displayName;
        }

        /**
         * Anything that renders an entry through toString shows displayName, not the path.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

    CompletableFuture<List<FileEntry>> ls(Path path);
    CompletableFuture<Void> copy(List<Path> sources, Path destination);
    /**
     * The callback is ignored here, so an implementation that does not override this overload
     * never calls it.
     */
    default CompletableFuture<Void> copy(List<Path> sources, Path destination, java.util.function.BiConsumer<Long, Long> progressCallback) {
        return copy(sources, destination);
    }
    CompletableFuture<Void> move(List<Path> sources, Path destination);
    default CompletableFuture<Void> move(List<Path> sources, Path destination, java.util.function.BiConsumer<Long, Long> progressCallback) {
        return move(sources, destination);
    }
    CompletableFuture<Void> delete(List<Path> paths);

    CompletableFuture<String> read(Path path);

    CompletableFuture<Void> write(Path path, String content);

    CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath);
    default CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath, java.util.function.BiConsumer<Long, Long> progressCallback) {
        return upload(localPaths, remotePath);
    }
    CompletableFuture<Void> download(List<Path> remotePaths, Path localPath);
    default CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, java.util.function.BiConsumer<Long, Long> progressCallback) {
        return download(remotePaths, localPath);
    }
    /**
     * The cancellation check is dropped and the call falls to the progress overload. That overload
     * in turn falls to the plain download unless overridden, so by default neither progress nor
     * cancellation is honored.
     */
    default CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, java.util.function.BiConsumer<Long, Long> progressCallback, java.util.function.BooleanSupplier isCancelled) {
        return download(remotePaths, localPath, progressCallback);
    }

    CompletableFuture<Void> rename(Path source, Path target);
    CompletableFuture<Void> createFile(Path path);
    CompletableFuture<Void> createDirectory(Path path);
    /**
     * By default nothing is changed and an already completed future is returned.
     */
    default CompletableFuture<Void> setExecutable(Path path) {
        return CompletableFuture.completedFuture(null);
    }

    CompletableFuture<Boolean> exists(Path path);

    /**
     * By default this does nothing, for providers that keep no cache.
     */
    default void invalidateCache(Path path) {
    }

    /**
     * Returns null for every key unless an implementation overrides it.
     */
    default String getMetadata(String key) {
        return null;
    }
}
