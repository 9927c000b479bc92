package beldavex.rebase.util;

/**
 * The one logging path of the app: a line on standard error. Rebase.log comes here too.
 */
public class RebaseLogger {

    public static void log(String message) {
        System.err.println("[rebase] " + message);
    }
}
