// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

/**
 * A titled box of labelled rows of widgets, with buttons in its title bar. It can be collapsed to
 * its title.
 */
public class PopupWidget extends AnimatedWidget {
    public static class Row {
        public final String label;
        public final boolean fill;
        public final int height;
        public final List<Widget> widgets;

        public Row(String label, boolean fill, int height, List<? extends Widget> widgets) {
            this.label = label;
            this.fill = fill;
            this.height = height;
            this.widgets = new ArrayList<>(widgets);
        }
    }

    public record TitleButton(Runnable action, String label, Accent accent) {}

    public final List<Row> rows = new ArrayList<>();
    public final List<TitleButton> titleButtons = new ArrayList<>();
    private final String title;
    public boolean collapsed;
    public boolean resizable = true;
    public boolean collapseOnClose;
    public boolean antiOutOfBound;
    public boolean expandWithDropdowns;

    public PopupWidget(int x, int y, int width, int height, String title) {
        super(x, y, width, height, title);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void show() {
        visible = true;
        collapsed = false;
    }

    public void hide() {
        visible = false;
    }

    public void collapse(boolean collapse) {
        collapsed = collapse;
    }

    public void addRow(String label, List<? extends Widget> widgets, int height, boolean fill) {
        rows.add(new Row(label, fill, height, widgets));
    }

    /** One frame: rows are stacked under the 20 px title bar and their widgets ticked. */
    @Override
    public void tick() {
        super.tick();
        int rowY = y + 20;
        for (Row row : rows) {
            int rowX = x + 90;
            for (Widget widget : row.widgets) {
                if (!(widget instanceof AnimatedWidget w)) continue;
                w.setPosition(rowX, rowY);
                rowX += w.getWidth() + 4;
                if (w.isVisible() && !collapsed) w.tick();
            }
            rowY += row.height + 4;
        }
    }

    public static class Builder {
        private final PopupWidget popup;

        public Builder(String title) {
            popup = new PopupWidget(0, 0, 300, 200, title);
        }

        public Builder setResizable(boolean resizable) { popup.resizable = resizable; return this; }
        public Builder enableCollapseOnClose(boolean collapse) { popup.collapseOnClose = collapse; return this; }
        public Builder setAntiOutOfBound(boolean anti) { popup.antiOutOfBound = anti; return this; }
        public Builder setExpandWithDropdowns(boolean expand) { popup.expandWithDropdowns = expand; return this; }
        public Builder size(int width, int height) { popup.setSize(width, height); return this; }

        /** A row holding a text field that reports every change to onChange. */
        public Builder addTextField(String label, String initial, Consumer<String> onChange) {
            TextInputWidget input = new TextInputWidget.Builder().text(initial).build();
            input.listener = onChange;
            popup.addRow(label, List.of(input), 20, true);
            return this;
        }

        public Builder addTitleButton(Runnable action, String label, Accent accent) {
            popup.titleButtons.add(new TitleButton(action, label, accent));
            return this;
        }

        public Builder addRow(String label, boolean fill, int height, Widget... widgets) {
            popup.addRow(label, List.of(widgets), height, fill);
            return this;
        }

        public Builder addWidget(String label, AnimatedWidget widget, int height) {
            popup.addRow(label, List.of(widget), height, true);
            return this;
        }

        /** The popup, centred in the window. */
        public PopupWidget build() {
            popup.setPosition((ScreenManager.WIDTH - popup.width) / 2, (ScreenManager.HEIGHT - popup.height) / 2);
            return popup;
        }
    }
}
