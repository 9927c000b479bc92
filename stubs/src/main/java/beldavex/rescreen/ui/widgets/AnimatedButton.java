// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;

/**
 * A text button; without an explicit size it is as wide as its label plus 20.
 */
public class AnimatedButton extends AnimatedWidget {
    public Accent accent;

    AnimatedButton() {
        super(0, 0, 0, 20, "");
    }

    public static class Builder {
        private final AnimatedButton button = new AnimatedButton();
        private boolean sized;

        public Builder label(String label) { button.message = label; return this; }
        public Builder accentType(Accent accent) { button.accent = accent; return this; }
        public Builder size(int width, int height) { button.setSize(width, height); sized = true; return this; }
        public Builder onClick(Runnable action) { button.action = action; return this; }

        public AnimatedButton build() {
            if (!sized) button.width = TextRenderer.tr.getWidth(button.message) + 20;
            return button;
        }
    }
}
