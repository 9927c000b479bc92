// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * A list row: title (message), description, right-hand hidden text, an icon name, and widgets and
 * buttons mounted at its right end.
 */
public class MountableButtonWidget extends AnimatedWidget {
    public String description = "";
    public String hiddenText = "";
    public String iconPath;
    public Accent accent;
    public final List<AnimatedWidget> widgets = new ArrayList<>();
    public final List<AnimatedWidget> buttons = new ArrayList<>();

    MountableButtonWidget(String title) {
        super(0, 0, 250, 30, title);
    }

    public void setAccent(Accent accent) {
        this.accent = accent;
    }

    /** One frame: mounted widgets, then buttons, are lined up from the right edge and ticked. */
    @Override
    public void tick() {
        super.tick();
        int right = x + width - 4;
        List<AnimatedWidget> mounted = new ArrayList<>(widgets);
        mounted.addAll(buttons);
        for (AnimatedWidget w : mounted.reversed()) {
            if (!w.isVisible()) continue;
            right -= w.getWidth();
            w.setPosition(right, y + (height - w.getHeight()) / 2);
            right -= 2;
            w.tick();
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        super.drawContent(ctx, mouseX, mouseY);
        ctx.drawText(description, x + 4, y + height - 10, ThemeManager.getColor(ThemeColor.textDark), false);
        ctx.drawText(hiddenText, x + width / 2, y + 4, ThemeManager.getColor(ThemeColor.textDark), false);
        for (AnimatedWidget w : widgets) w.render(ctx, mouseX, mouseY, 0);
        for (AnimatedWidget w : buttons) w.render(ctx, mouseX, mouseY, 0);
    }

    public static class Builder {
        private final MountableButtonWidget row;

        public Builder(String title) {
            row = new MountableButtonWidget(title);
        }

        public Builder description(String description) { row.description = description; return this; }
        public Builder hiddenText(String hiddenText) { row.hiddenText = hiddenText; return this; }
        public Builder iconPath(String iconPath) { row.iconPath = iconPath; return this; }
        public Builder addButton(SquareButtonWidget button) { row.buttons.add(button); return this; }
        public Builder onClick(Runnable action) { row.action = action; return this; }
        public Builder addWidget(AnimatedWidget widget) { row.widgets.add(widget); return this; }

        public MountableButtonWidget build() {
            return row;
        }
    }
}
