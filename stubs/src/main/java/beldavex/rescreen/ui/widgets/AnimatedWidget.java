// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

/**
 * Base widget: bounds, label (message), visibility, active flag and the click action. Drawing goes
 * to the given context (background, content, border); the console's context keeps only text.
 */
public class AnimatedWidget implements Widget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public String message;
    public boolean visible = true;
    public boolean active = true;
    public boolean animateElevation = true;
    public boolean enableHoverColors = true;
    public boolean cursorHoverReactive;
    public boolean hovered;
    /** Higher priorities sit on top of lower ones among a screen's drawable children. */
    public int priority;
    /** What a click runs. */
    protected Runnable action;

    public AnimatedWidget(int x, int y, int width, int height, String message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** One frame: updates the hover state from the last click position. */
    public void tick() {
        ScreenManager manager = ScreenManager.getInstance();
        hovered = visible && isMouseOver(manager.mouseX, manager.mouseY);
    }

    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        drawBackground(ctx);
        drawContent(ctx, mouseX, mouseY);
        drawBorder(ctx);
    }

    protected void drawBackground(IDrawContext ctx) {
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBackground));
    }

    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ctx.drawText(message, x + 4, y + (height - 8) / 2, ThemeManager.getColor(ThemeColor.text), false);
    }

    protected void drawBorder(IDrawContext ctx) {
        ctx.fillBorder(x, y, x + width, y + height, 1, ThemeManager.getColor(ThemeColor.innerBorder));
    }

    public void onClick(double mouseX, double mouseY, int button) {
        if (action != null) action.run();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY, button);
        return true;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void setCursorHoverReactive(boolean reactive) {
        cursorHoverReactive = reactive;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
