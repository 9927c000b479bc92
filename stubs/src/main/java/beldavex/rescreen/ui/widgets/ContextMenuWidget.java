// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.ui.rescreen.ReScreen;

/**
 * A menu of items (label, action, hint) with optional icon buttons on top. Choosing an item
 * closes the menu and runs the action; hiding removes the menu from its screen.
 */
public class ContextMenuWidget extends AnimatedWidget {
    /** A menu entry; for a header button the label is the icon name. */
    public record Item(String label, Runnable action, String hint, Accent accent) {}

    public final List<Item> items = new ArrayList<>();
    public final List<Item> headerButtons = new ArrayList<>();
    private final ReScreen screen;
    private boolean open;

    ContextMenuWidget(ReScreen screen) {
        super(0, 0, 160, 0, "");
        this.screen = screen;
    }

    public boolean isOpen() {
        return open;
    }

    public void show(int x, int y) {
        setPosition(x, y);
        height = (items.size() + (headerButtons.isEmpty() ? 0 : 1)) * 16;
        open = true;
        visible = true;
    }

    public void hide() {
        open = false;
        if (screen != null) screen.remove(this);
    }

    /** The user picks item: the menu closes, then its action (if any) runs. */
    public void choose(Item item) {
        hide();
        if (item.action() != null) item.action().run();
    }

    public static class Builder {
        private final ContextMenuWidget menu;

        public Builder(ReScreen screen) {
            menu = new ContextMenuWidget(screen);
        }

        public Builder addItem(String label, Runnable action, String hint) {
            return addItem(label, action, hint, null);
        }

        public Builder addItem(String label, Runnable action, String hint, Accent accent) {
            menu.items.add(new Item(label, action, hint, accent));
            return this;
        }

        public Builder addHeaderButton(String icon, Runnable action, String hint, Accent accent) {
            menu.headerButtons.add(new Item(icon, action, hint, accent));
            return this;
        }

        public ContextMenuWidget build() {
            return menu;
        }
    }
}
