// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.platform;

/**
 * What widgets draw into. The only implementation here is TextRecordingContext.
 */
public interface IDrawContext {
    void drawText(String text, int x, int y, int color, boolean shadow);

    void fill(int x1, int y1, int x2, int y2, int color);

    void fillBorder(int x1, int y1, int x2, int y2, int thickness, int color);
}
