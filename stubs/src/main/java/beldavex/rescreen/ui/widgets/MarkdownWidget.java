// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

/**
 * Markdown text (kept as source). Created with a height of 0 or less it takes the height of its
 * wrapped lines (10 px a line, 6 px a character).
 */
public class MarkdownWidget extends AnimatedWidget {
    private final boolean autoHeight;

    public MarkdownWidget(String markdown, int x, int y, int width, int height) {
        super(x, y, width, height, markdown == null ? "" : markdown);
        autoHeight = height <= 0;
        if (autoHeight) fitHeight();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        if (autoHeight) fitHeight();
    }

    private void fitHeight() {
        int perLine = Math.max(1, width / 6);
        int lines = 0;
        for (String line : message.split("\n", -1)) lines += Math.max(1, (line.length() + perLine - 1) / perLine);
        height = lines * 10;
    }
}
