package beldavex.rebase.resource;

import java.nio.file.Path;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.OnlineResource;

/**
 * A file in one of the instance's resource folders. Project and version ids are known only for
 * files the app downloaded (see ResourceManager.INDEX_FILE).
 */
public class InstanceResource {
    public ResourceType type;
    public String fileName;
    public String projectId;
    public String versionId;

    /**
     * The provider's newest matching version when it is not the installed one, else null. Found
     * afresh on every listing and never stored.
     */
    public transient OnlineResource.Version availableUpdate;

    public String getProjectId() {
        return projectId;
    }

    public Path getPath(Instance instance) {
        return Path.of(instance.getPath(), type.getFolder(), fileName);
    }
}
