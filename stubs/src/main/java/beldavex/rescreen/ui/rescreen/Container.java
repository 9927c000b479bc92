// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * A box of widgets. With a layout the visible widgets are placed row by row in its columns; a
 * scrolling layout keeps 6 px for the scroll bar.
 */
public class Container extends AnimatedWidget {
    public final String id;
    public final List<AnimatedWidget> children = new CopyOnWriteArrayList<>();
    public ManagedLayout managedLayout;
    public boolean backgroundDrawing = true;

    public Container(int x, int y, int width, int height) {
        this(null, x, y, width, height);
    }

    public Container(String id, int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.id = id;
    }

    public ManagedLayout layout(ManagedLayout layout) {
        managedLayout = layout;
        return layout;
    }

    public void clearWidgets() {
        children.clear();
    }

    public void addWidget(AnimatedWidget widget) {
        children.add(widget);
    }

    public List<AnimatedWidget> getWidgets() {
        return new ArrayList<>(children);
    }

    public int getEffectiveWidth() {
        return width - (managedLayout != null && managedLayout.scrolling ? 6 : 0);
    }

    public int getPadding() {
        return managedLayout == null ? 0 : managedLayout.padding;
    }

    public void backgroundDrawing(boolean draw) {
        backgroundDrawing = draw;
    }

    public void updateWidgetPositions() {
        if (managedLayout == null) return;
        int pad = managedLayout.padding;
        int columns = managedLayout.columns;
        int cellWidth = (getEffectiveWidth() - pad * (columns + 1)) / columns;
        int column = 0;
        int rowY = y + pad;
        int rowHeight = 0;
        for (AnimatedWidget w : children) {
            if (!w.isVisible()) continue;
            w.setPosition(x + pad + column * (cellWidth + pad), rowY);
            rowHeight = Math.max(rowHeight, w.getHeight());
            if (++column == columns) {
                column = 0;
                rowY += rowHeight + pad;
                rowHeight = 0;
            }
        }
    }

    /** One frame: lays out and ticks the visible widgets. */
    @Override
    public void tick() {
        super.tick();
        updateWidgetPositions();
        for (AnimatedWidget w : getWidgets()) {
            if (w.isVisible()) w.tick();
        }
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        if (backgroundDrawing) super.drawBackground(ctx);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        for (AnimatedWidget w : getWidgets()) w.render(ctx, mouseX, mouseY, 0);
    }
}
