// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.render;

/**
 * Text measuring without a font: every character is 6 px wide.
 */
public class TextRenderer {
    public static final TextRenderer tr = new TextRenderer();

    public int getWidth(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
