// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.theme;

/**
 * A named accent colour (ARGB).
 */
public class Accent {
    public final String name;
    public final int color;

    Accent(String name, int color) {
        this.name = name;
        this.color = color;
    }
}
