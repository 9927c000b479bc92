// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

/**
 * An icon (by name) with a message under it.
 */
public class IconMessage extends AnimatedWidget {
    public final String iconPath;

    public IconMessage(int x, int y, int width, int height, String text, String iconPath) {
        super(x, y, width, height, text);
        this.iconPath = iconPath;
    }
}
