// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.HeaderBuilder;

/**
 * A panel along the right edge of a screen: an optional header over a container.
 */
public class SidePanel {
    public final String id;
    private final ReScreen screen;
    private final Container container;
    public HeaderBuilder header;
    private boolean visible;
    private int width = 250;
    private int y = 36;
    private int height = -1;

    SidePanel(ReScreen screen, String id) {
        this.screen = screen;
        this.id = id;
        this.container = new Container(id, 0, 0, width, 0);
    }

    public SidePanel width(int width) {
        this.width = width;
        update();
        return this;
    }

    public SidePanel y(int y) {
        this.y = y;
        update();
        return this;
    }

    /** A height of 0 or less reaches down to 5 px above the screen's bottom. */
    public SidePanel height(int height) {
        this.height = height;
        update();
        return this;
    }

    public SidePanel show() {
        visible = true;
        update();
        return this;
    }

    public void hide() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public Container container() {
        return container;
    }

    public void addWidget(AnimatedWidget widget) {
        container.addWidget(widget);
    }

    /** The width the panel takes from the screen now: 0 while hidden. */
    public int getAnimatedWidth() {
        return visible ? width : 0;
    }

    public void setHeader(HeaderBuilder header) {
        this.header = header;
    }

    /** Places the container at the right edge, under the header if there is one, and lays it out. */
    public void update() {
        int top = y + (header != null ? 24 : 0);
        int full = height > 0 ? height : screen.height - y - 5;
        container.setPosition(screen.width - width, top);
        container.setSize(width, Math.max(0, full - (top - y)));
        container.updateWidgetPositions();
    }
}
