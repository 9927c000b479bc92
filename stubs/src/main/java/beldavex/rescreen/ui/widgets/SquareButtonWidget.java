// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.theme.Accent;

/**
 * An 18x18 icon button with a hover hint.
 */
public class SquareButtonWidget extends AnimatedWidget {
    public String imagePath;
    public String hint = "";
    public Accent accent;

    SquareButtonWidget() {
        super(0, 0, 18, 18, "");
    }

    public static class Builder {
        private final SquareButtonWidget button = new SquareButtonWidget();

        public Builder imagePath(String path) { button.imagePath = path; return this; }
        public Builder hint(String hint) { button.hint = hint; return this; }
        public Builder onClick(Runnable action) { button.action = action; return this; }
        public Builder accentType(Accent accent) { button.accent = accent; return this; }

        public SquareButtonWidget build() {
            return button;
        }
    }
}
