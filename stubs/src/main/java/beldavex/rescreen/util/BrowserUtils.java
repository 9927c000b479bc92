// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util;

import beldavex.rescreen.Main;

/**
 * Opening a web page: the console window prints the address instead.
 */
public class BrowserUtils {
    public static void openBrowser(String url) {
        Main.print("[browser] " + url);
    }
}
