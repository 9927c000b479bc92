package beldavex.rebase.beldavex;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;

/**
 * The service session: the API client, its token and the signed-in account. The token is kept in
 * the config under beldavex.token; signing in itself happens outside the app.
 */
public class BeldaVex {
    private static final String PRODUCTION_API_URL = "https://service.example/api";
    private static final String STAGING_API_URL = "https://staging.service.example/api";
    private static final String TOKEN_KEY = "beldavex.token";
    private static final BeldaVex instance = new BeldaVex();

    private final BeldaVexApiClient api = new BeldaVexApiClient();
    /**
     * The signed-in account; null while signed out.
     */
    private volatile BeldaVexAccount account;

    private BeldaVex() {
        setUseStagingApi(false);
    }

    public static BeldaVex getInstance() {
        return instance;
    }

    public BeldaVexApiClient getApi() {
        return api;
    }

    /**
     * The system property beldavex.api, when set, wins over both built-in URLs.
     */
    public void setUseStagingApi(boolean useStaging) {
        api.setBaseUrl(System.getProperty("beldavex.api", useStaging ? STAGING_API_URL : PRODUCTION_API_URL));
    }

    /**
     * Sets the stored token on the client and fetches the account, waiting up to 10 seconds so
     * screens opened right after start see it. A 401 ends the session through
     * handleSessionExpiration; other failures only log and leave the token set.
     */
    public void restoreSession() {
        String stored = Rebase.get().getConfig().getProperties().getProperty(TOKEN_KEY);
        if (stored == null || stored.isBlank()) return;
        api.setToken(stored);
        try {
            account = api.getAccount().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Rebase.get().log("Could not restore the session: " + e.getMessage());
        }
    }

    /**
     * Clears token and account and removes the stored token from the config.
     */
    public void handleSessionExpiration() {
        account = null;
        api.setToken(null);
        Rebase rebase = Rebase.get();
        if (rebase != null && rebase.getConfig().getProperties().remove(TOKEN_KEY) != null) {
            rebase.getConfig().save();
        }
    }

    public boolean isAuthenticated() {
        return account != null;
    }

    public boolean isAdmin() {
        return account != null && "ADMIN".equalsIgnoreCase(account.role);
    }

    public String getUserId() {
        return account != null ? account.id : null;
    }

    public String getUsername() {
        return account != null ? account.username : null;
    }

    public String getDisplayName() {
        return account != null ? account.displayName : null;
    }

    public String getEmail() {
        return account != null ? account.email : null;
    }

    public String getAvatarUrl() {
        return account != null ? account.avatarUrl : null;
    }

    /**
     * Cached under cache/avatars; the file name carries a hash of the URL, so a changed avatar is
     * fetched anew.
     */
    public static CompletableFuture<BufferedImage> loadAvatar(String userId, String avatarUrl) {
        return Rebase.get().getCacheManager().getOrFetchImage(avatarUrl, Rebase.get().getCacheManager().getCacheDir()
                .resolve("avatars").resolve(userId + "-" + Integer.toHexString(avatarUrl.hashCode()) + ".png"));
    }
}
