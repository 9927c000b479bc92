package beldavex.rebase.resource;

import beldavex.rebase.instance.Instance;

/**
 * Kinds of resources, each kept in its own folder of the instance.
 */
public enum ResourceType {
    MOD("mod", "mods", true),
    PLUGIN("plugin", "plugins", true),
    DATAPACK("datapack", "world/datapacks", false),
    RESOURCEPACK("resourcepack", "resourcepacks", false),
    SHADER("shader", "shaderpacks", false);

    private final String id;
    private final String folder;
    private final boolean usesLoader;

    ResourceType(String id, String folder, boolean usesLoader) {
        this.id = id;
        this.folder = folder;
        this.usesLoader = usesLoader;
    }

    /**
     * The folder inside the instance, relative to it.
     */
    public String getFolder() {
        return folder;
    }

    /**
     * The loader versions must match: the instance's own for mods and plugins, any for packs.
     */
    public String loaderFor(Instance instance) {
        return usesLoader ? instance.getLoader() : null;
    }

    /**
     * Matches the provider's project type (e.g. "mod") or the constant's name, ignoring case. Null
     * when nothing matches.
     */
    public static ResourceType getTypeFromString(String value) {
        for (ResourceType type : values()) {
            if (type.id.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) return type;
        }
        return null;
    }
}
