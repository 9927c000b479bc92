package beldavex.rebase.minecraft;

/**
 * A Minecraft version as its version JSON gives it. releaseTime is the ISO text, which sorts in
 * time order.
 */
public class GameVersion {
    private String id;
    private String type;
    private String releaseTime;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getReleaseTime() {
        return releaseTime;
    }
}
