// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.util.function.Consumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.TextEntry;

/**
 * A one-line text field with a placeholder. A popup text field also reports every change.
 */
public class TextInputWidget extends AnimatedWidget implements TextEntry {
    private String placeholder = "";
    private String text = "";
    Consumer<String> listener;

    TextInputWidget() {
        super(0, 0, 150, 18, "");
    }

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? "" : text;
        if (listener != null) listener.accept(this.text);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        boolean empty = text.isEmpty();
        ctx.drawText(empty ? placeholder : text, x + 4, y + (height - 8) / 2, ThemeManager.getColor(empty ? ThemeColor.textDark : ThemeColor.text), false);
    }

    public static class Builder {
        private final TextInputWidget input = new TextInputWidget();

        public Builder placeholder(String placeholder) { input.placeholder = placeholder; return this; }
        public Builder text(String text) { input.text = text == null ? "" : text; return this; }
        public Builder size(int width, int height) { input.setSize(width, height); return this; }

        public TextInputWidget build() {
            return input;
        }
    }
}
