package beldavex.rebase.resource.provider;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A project as the provider lists it. Field names follow the provider's JSON, so the same shape is
 * read from the web and kept in the disk cache.
 */
public class OnlineResource {
    public String id;
    public String slug;
    public String title;
    public String description;
    public String body;
    @SerializedName("project_type")
    public String projectType;
    @SerializedName("icon_url")
    public String iconUrl;
    public long downloads;
    public long followers;

    /**
     * One release of a project, for the game versions and loaders it lists.
     */
    public static class Version {
        public String id;
        @SerializedName("project_id")
        public String projectId;
        public String name;
        @SerializedName("version_number")
        public String versionNumber;
        @SerializedName("game_versions")
        public List<String> gameVersions;
        public List<String> loaders;
        @SerializedName("date_published")
        public String datePublished;
        public List<VersionFile> files;

        /**
         * The file marked primary, else the first one. Null when the version has no files.
         */
        public VersionFile getPrimaryFile() {
            if (files == null || files.isEmpty()) return null;
            return files.stream().filter(file -> file.primary).findFirst().orElse(files.getFirst());
        }
    }

    public static class VersionFile {
        public String url;
        public String filename;
        public boolean primary;
    }
}
