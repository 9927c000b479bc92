// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.rescreen.layout;

/**
 * Grid layout of a container: columns, padding between and around cells, vertical scrolling.
 */
public class ManagedLayout {
    public int padding = 5;
    public int columns = 1;
    public boolean scrolling;

    public ManagedLayout padding(int padding) {
        this.padding = padding;
        return this;
    }

    public ManagedLayout columns(int columns) {
        this.columns = Math.max(1, columns);
        return this;
    }

    public ManagedLayout scrolling(boolean scrolling) {
        this.scrolling = scrolling;
        return this;
    }
}
