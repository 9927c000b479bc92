// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;

/**
 * A button with a label and/or an icon (by name) and a hover hint.
 */
public class IconButton extends AnimatedWidget {
    public String imagePath;
    public String hint = "";
    public int iconSize = 16;
    public boolean flat;
    public boolean scissorText = true;
    public boolean autoWidthOnTextChange;
    public boolean centered = true;
    public Accent accent;
    public BufferedImage icon;

    IconButton() {
        super(0, 0, 20, 20, "");
    }

    public void setIcon(BufferedImage icon) {
        this.icon = icon;
    }

    public void setMessage(String message) {
        this.message = message;
        if (autoWidthOnTextChange) fitWidth();
    }

    private void fitWidth() {
        width = TextRenderer.tr.getWidth(message) + (imagePath != null ? iconSize + 10 : 8);
    }

    public static class Builder {
        private final IconButton button = new IconButton();

        public Builder label(String label) { button.message = label; return this; }
        public Builder size(int width, int height) { button.setSize(width, height); return this; }
        public Builder animateElevation(boolean animate) { button.animateElevation = animate; return this; }
        public Builder imagePath(String path) { button.imagePath = path; return this; }
        public Builder onClick(Runnable action) { button.action = action; return this; }
        public Builder iconSize(int size) { button.iconSize = size; return this; }
        public Builder pos(int x, int y) { button.setPosition(x, y); return this; }
        public Builder flat(boolean flat) { button.flat = flat; return this; }
        public Builder scissorText(boolean scissor) { button.scissorText = scissor; return this; }
        public Builder autoWidthOnTextChange(boolean auto) { button.autoWidthOnTextChange = auto; return this; }
        public Builder active(boolean active) { button.active = active; return this; }
        public Builder centered(boolean centered) { button.centered = centered; return this; }
        public Builder hint(String hint) { button.hint = hint; return this; }
        public Builder accentType(Accent accent) { button.accent = accent; return this; }

        public IconButton build() {
            if (button.autoWidthOnTextChange) button.fitWidth();
            return button;
        }
    }
}
