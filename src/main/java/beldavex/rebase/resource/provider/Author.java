package beldavex.rebase.resource.provider;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A resource author with their projects. The counts are summed over the projects when the
 * provider fills them in.
 */
public class Author {
    public String id;
    public String username;
    public String name;
    public String role;
    public String bio;
    @SerializedName("avatar_url")
    public String avatarUrl;

    public List<OnlineResource> projects;
    public int projectCount;
    public long totalDownloads;
    public long totalFollows;

    /**
     * The name when one is set, else the username.
     */
    public String getDisplayName() {
        return name != null && !name.isBlank() ? name : username;
    }
}
