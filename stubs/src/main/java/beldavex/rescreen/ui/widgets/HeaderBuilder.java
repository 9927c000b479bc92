// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.ui.rescreen.ReScreen;

/**
 * A header bar: widgets on the left, widgets on the right, and an optional search field.
 */
public class HeaderBuilder {
    private final ReScreen screen;
    public final List<AnimatedWidget> left = new ArrayList<>();
    public final List<AnimatedWidget> right = new ArrayList<>();
    public ReScreen.SearchMode searchMode;
    public boolean searchExpanded;

    public HeaderBuilder(ReScreen screen) {
        this.screen = screen;
    }

    public HeaderBuilder addLeft(AnimatedWidget widget) {
        left.add(widget);
        return this;
    }

    public HeaderBuilder addRight(AnimatedWidget widget) {
        right.add(widget);
        return this;
    }

    /** An icon button with a hover hint. */
    public HeaderBuilder addRight(String icon, Runnable action, String hint) {
        return addRight(new IconButton.Builder().imagePath(icon).size(18, 18).hint(hint).onClick(action).build());
    }

    public HeaderBuilder setSearchMode(ReScreen.SearchMode searchMode, boolean expanded) {
        this.searchMode = searchMode;
        this.searchExpanded = expanded;
        return this;
    }

    /** Places the items along the top edge: left ones from x 5, right ones back from the right edge. */
    public HeaderBuilder build() {
        int leftX = 5;
        for (AnimatedWidget w : left) {
            w.setPosition(leftX, 8);
            leftX += w.getWidth() + 4;
        }
        int rightX = screen.width - 5;
        for (AnimatedWidget w : right) {
            rightX -= w.getWidth();
            w.setPosition(rightX, 8);
            rightX -= 4;
        }
        return this;
    }

    public HeaderBuilder reset() {
        left.clear();
        right.clear();
        searchMode = null;
        return this;
    }
}
