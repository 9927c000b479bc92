package beldavex.rebase.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;

/**
 * A row of icon buttons, one for each view of a container, placed on the screen above it. The
 * selected view's button also carries its hint as label. Clicking a button selects that view and
 * reports its index to the change listener; mounting the view's widget in the container is left to
 * that listener.
 */
public class ViewSwitcherWidget {
    private record View(String icon, String hint) {}

    private final ReScreen screen;
    private final List<View> views = new ArrayList<>();
    private IntConsumer onChange;
    private Bar bar;
    private int activeIndex;

    public ViewSwitcherWidget(ReScreen screen, Container container) {
        this.screen = screen;
    }

    public void register(String icon, String hint, AnimatedWidget widget) {
        views.add(new View(icon, hint));
    }

    public void setOnChange(IntConsumer onChange) {
        this.onChange = onChange;
    }

    /**
     * Creates the button row and adds it to the screen.
     */
    public void build() {
        bar = new Bar();
        bar.recreateButtons();
        screen.addDrawableChild(bar);
    }

    public Bar getWidget() {
        return bar;
    }

    /**
     * Marks the view as selected without reporting it to the listener.
     */
    public void setActiveIndex(int index) {
        activeIndex = index;
        if (bar != null) bar.markActive();
    }

    public void setPosition(int x, int y) {
        if (bar == null) return;
        bar.setPosition(x, y);
        bar.placeButtons();
    }

    /**
     * Takes the button row off the screen.
     */
    public void cleanup() {
        if (bar != null) screen.remove(bar);
        bar = null;
    }

    private void select(int index) {
        setActiveIndex(index);
        if (onChange != null) onChange.accept(index);
    }

    public class Bar extends Container {
        /**
         * Whether the row slides in when it appears.
         */
        public boolean entranceAnimationEnabled;

        private Bar() {
            super(0, 0, 0, 20);
            backgroundDrawing(false);
        }

        public void recreateButtons() {
            clearWidgets();
            for (int i = 0; i < views.size(); i++) {
                int index = i;
                addWidget(new IconButton.Builder().imagePath(views.get(i).icon()).size(20, 20).hint(views.get(i).hint())
                        .autoWidthOnTextChange(true).onClick(() -> select(index)).build());
            }
            markActive();
        }

        private void markActive() {
            List<AnimatedWidget> buttons = getWidgets();
            for (int i = 0; i < buttons.size(); i++) {
                ((IconButton) buttons.get(i)).setMessage(i == activeIndex ? views.get(i).hint() : "");
            }
            placeButtons();
        }

        private void placeButtons() {
            int left = x;
            for (AnimatedWidget button : getWidgets()) {
                button.setPosition(left, y);
                left += button.getWidth() + 1;
            }
            width = Math.max(0, left - x - 1);
        }
    }
}
