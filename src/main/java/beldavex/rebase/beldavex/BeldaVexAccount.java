package beldavex.rebase.beldavex;

/**
 * The signed-in account as the service returns it from /account.
 */
public class BeldaVexAccount {
    public String id;
    public String username;
    public String displayName;
    public String email;
    public String avatarUrl;
    /**
     * USER or ADMIN.
     */
    public String role;
}
