// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;

/**
 * A screen: its size and the widgets drawn on top of its layout (drawable children, in the order
 * added; a higher priority is on top).
 */
public class Screen {
    public int width;
    public int height;
    public final List<AnimatedWidget> widgets = new CopyOnWriteArrayList<>();

    /** Builds the screen; called by ScreenManager.setScreen after the size is set. */
    public void init() {
        widgets.clear();
    }

    /** Called when another screen replaces this one: open context menus close. */
    public void removed() {
        for (AnimatedWidget widget : new ArrayList<>(widgets)) {
            if (widget instanceof ContextMenuWidget menu) menu.hide();
        }
    }

    public <T extends AnimatedWidget> T addDrawableChild(T widget) {
        if (!widgets.contains(widget)) widgets.add(widget);
        return widget;
    }

    public void remove(AnimatedWidget widget) {
        widgets.remove(widget);
    }

    /** Escape (256) closes the topmost open context menu or popup; other keys are not handled. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 256) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AnimatedWidget widget = widgets.get(i);
            if (widget instanceof ContextMenuWidget menu && menu.isOpen()) {
                menu.hide();
                return true;
            }
            if (widget instanceof PopupWidget popup && popup.isVisible()) {
                popup.hide();
                return true;
            }
        }
        return false;
    }

    /** Leaves the screen: the window shows no screen afterwards. */
    public void close() {
        ScreenManager.getInstance().setScreen(null);
    }
}
