package beldavex.rebase.resource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;

/**
 * Downloads resources into instances and replaces installed ones with newer versions.
 */
public class UpdateManager {

    /**
     * Installs the provider's newest version of the resource for the instance's game version and
     * loader. onDone runs when it has finished, whether or not it worked.
     */
    public void quickDownload(Instance instance, IResourceProvider provider, OnlineResource resource, Runnable onDone, ResourceType type) {
        provider.getVersions(resource.id, instance.getMinecraftVersion(), type.loaderFor(instance)).thenCompose(versions -> {
            if (versions == null || versions.isEmpty()) {
                return CompletableFuture.<Path>failedFuture(new IOException("No version for " + instance.getMinecraftVersion()));
            }
            return install(instance, type, resource.id, versions.getFirst(), 1);
        }).whenComplete((path, error) -> finish(path, error, "Download", null, false, onDone));
    }

    /**
     * Replaces the installed file with the update, trying the download up to attempts times.
     * onError (nullable) hears the last failure, silent leaves out the notifications, and onDone
     * runs at the end either way.
     */
    public void performUpdate(Instance instance, InstanceResource installed, OnlineResource.Version update, Consumer<Throwable> onError, Runnable onDone, boolean silent, int attempts) {
        install(instance, installed.type, installed.projectId, update, attempts)
                .whenComplete((path, error) -> finish(path, error, "Update", onError, silent, onDone));
    }

    /**
     * Installs the given version of the project, as quickDownload does with the newest.
     */
    public void download(Instance instance, ResourceType type, String projectId, OnlineResource.Version version, Runnable onDone) {
        install(instance, type, projectId, version, 1).whenComplete((path, error) -> finish(path, error, "Download", null, false, onDone));
    }

    /**
     * Downloads the version's primary file into the type's folder, then drops the project's earlier
     * file there and records the project and version in the instance's index. The download goes
     * to a temporary file first, so a failure leaves the installed file as it was.
     */
    private CompletableFuture<Path> install(Instance instance, ResourceType type, String projectId, OnlineResource.Version version, int attempts) {
        OnlineResource.VersionFile file = version.getPrimaryFile();
        if (file == null) return CompletableFuture.failedFuture(new IOException("Version " + version.versionNumber + " has no file"));
        Path part;
        try {
            part = Files.createTempFile(Path.of(instance.getPath()), "download", ".part");
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        return download(file.url, part, attempts).thenApply(p -> {
            try {
                return place(instance, type, projectId, version.id, part, Path.of(file.filename).getFileName().toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).whenComplete((p, error) -> part.toFile().delete());
    }

    private CompletableFuture<Path> download(String url, Path target, int attemptsLeft) {
        return HttpUtils.downloadFile(url, target).thenApply(p -> target).exceptionallyCompose(error -> {
            if (attemptsLeft <= 1) return CompletableFuture.failedFuture(error);
            RebaseLogger.log("Download of " + url + " failed, retrying: " + error.getMessage());
            return download(url, target, attemptsLeft - 1);
        });
    }

    private static synchronized Path place(Instance instance, ResourceType type, String projectId, String versionId, Path part, String fileName) throws IOException {
        Path folder = Path.of(instance.getPath(), type.getFolder());
        Files.createDirectories(folder);
        Path target = folder.resolve(fileName);
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        Map<String, InstanceResource> index = ResourceManager.readIndex(instance);
        for (InstanceResource old : List.copyOf(index.values())) {
            if (old.type != type || !projectId.equals(old.projectId)) continue;
            index.remove(ResourceManager.key(type, old.fileName));
            if (!old.fileName.equals(fileName)) Files.deleteIfExists(old.getPath(instance));
        }
        InstanceResource record = new InstanceResource();
        record.type = type;
        record.fileName = fileName;
        record.projectId = projectId;
        record.versionId = versionId;
        index.put(ResourceManager.key(type, fileName), record);
        ResourceManager.writeIndex(instance, index);
        return target;
    }

    private void finish(Path path, Throwable error, String action, Consumer<Throwable> onError, boolean silent, Runnable onDone) {
        if (error != null) {
            RebaseLogger.log(action + " failed: " + error.getMessage());
            if (onError != null) onError.accept(error);
            if (!silent) ScreenManager.getInstance().execute(() -> new Notification(action + " Failed", String.valueOf(error.getMessage()), Notification.Type.ERROR));
        } else if (!silent) {
            ScreenManager.getInstance().execute(() -> new Notification(action + " Done", path.getFileName().toString(), Notification.Type.SUCCESS));
        }
        if (onDone != null) onDone.run();
    }
}
