// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Draw context of the console window: keeps the text drawn into it, with its position, so the
 * console can list and click it. Fills carry no text and leave nothing behind.
 */
public class TextRecordingContext implements IDrawContext {
    public record Text(String text, int x, int y) {}

    public final List<Text> texts = new ArrayList<>();

    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isBlank()) texts.add(new Text(text, x, y));
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        // No pixels: a fill draws no text.
    }

    @Override
    public void fillBorder(int x1, int y1, int x2, int y2, int thickness, int color) {
        // No pixels: a border draws no text.
    }
}
