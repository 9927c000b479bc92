/*
 * Builds a project card whose buttons depend on whether there is an instance and on the installed
 * record. The constructor starts the icon fetch and fixes the button list; tick places the icon
 * and buttons relative to the card each frame, and drawContent draws them with the text. Clicks
 * reach the buttons first; only a left click that no button takes opens the project.
 */
package beldavex.rebase.ui.widgets.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rebase.Rebase;
import beldavex.rebase.cache.CacheManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ImageWidget;

/**
 * Project card: icon, title, description and downloads above a row of actions. Without an
 * instance it only opens; otherwise it offers Download, or shows the installed mark (a click on it
 * checks again) and, when a newer version exists, Update. A click anywhere else opens the project.
 */
public class OnlineResourceWidget extends AnimatedWidget {
    private static final int ICON_SIZE = 48;

    private final OnlineResource resource;
    private final Consumer<OnlineResource> onOpen;
    private final ImageWidget iconWidget;
    private final List<IconButton> buttons = new ArrayList<>();

    public OnlineResourceWidget(OnlineResource resource, Consumer<OnlineResource> onOpen, Instance instance, IResourceProvider provider,
                                InstanceResource installed, Runnable onChanged, Runnable onDownload, Runnable onUpdate) {
        // The title also serves as the widget's message.
        super(0, 0, 280, 86, resource.title);
        this.resource = resource;
        this.onOpen = onOpen;
        // Turns off the card's elevation animation.
        this.animateElevation = false;

        // The icon starts with no image; it is set once the fetch completes, and stays empty when
        // there is no icon URL.
        this.iconWidget = new ImageWidget(null, 0, 0, ICON_SIZE, ICON_SIZE);
        if (resource.iconUrl != null && !resource.iconUrl.isEmpty()) {
            // The icon comes from the cache's icon file for the project, fetched when missing.
            CacheManager cache = Rebase.get().getCacheManager();
            cache.getOrFetchImage(resource.iconUrl, cache.getIconPath(provider.getName(), resource.id))
                    .thenAcceptAsync(img -> ScreenManager.getInstance().execute(() -> iconWidget.setImage(img)));
        }

        // Without an instance the card has no buttons, so any click falls through to opening the
        // project.
        if (instance == null) return;
        if (installed == null) {
            buttons.add(button("Download", "download.png", "Install the newest version", onDownload));
            return;
        }
        // The status button always checks again; its label says whether an update is waiting.
        buttons.add(button(installed.availableUpdate == null ? "Installed" : "Update available", "checkmark.png", "Check again", onChanged));
        if (installed.availableUpdate != null) {
            // Only added when an update exists; its hint names that update's version number.
            buttons.add(button("Update", "reload.png", "Install " + installed.availableUpdate.versionNumber, onUpdate));
        }
    }

    private static IconButton button(String label, String icon, String hint, Runnable action) {
        IconButton button = new IconButton.Builder()
                .label(label)
                .imagePath(icon)
                .hint(hint)
                .autoWidthOnTextChange(true)
                .onClick(action)
                .build();
        // A fixed height of 20px, which the 28px offset in tick relies on.
        button.setHeight(20);
        return button;
    }

    @Override
    public void tick() {
        // The icon sits 8px in from the top left; the buttons line up 8px above the bottom edge,
        // from the text column rightwards, 4px apart.
        super.tick();
        iconWidget.setPosition(getX() + 8, getY() + 8);
        iconWidget.tick();
        // Buttons start at the text column: 8px icon margin, plus the 48px icon, plus an 8px gap,
        // or 64px from the left.
        int buttonX = getX() + ICON_SIZE + 16;
        for (IconButton button : buttons) {
            // The top sits 28px above the bottom edge, so a 20px button ends 8px above it. On the
            // 86px card that puts the top at y + 58.
            button.setPosition(buttonX, getY() + getHeight() - 28);
            button.tick();
            buttonX += button.getWidth() + 4;
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        iconWidget.render(ctx, mouseX, mouseY, 0.0F);
        int textX = getX() + ICON_SIZE + 16;
        ctx.drawText(resource.title, textX, getY() + 8, ThemeManager.getColor(ThemeColor.text), true);
        if (resource.description != null) ctx.drawText(resource.description, textX, getY() + 20, ThemeManager.getColor(ThemeColor.textDark), false);
        ctx.drawText(resource.downloads + " downloads", textX, getY() + 32, ThemeManager.getColor(ThemeColor.textDark), false);
        for (IconButton button : buttons) button.render(ctx, mouseX, mouseY, 0.0F);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (IconButton child : buttons) {
            // Buttons are asked first, so a click on Download or Update does not also open the
            // project.
            if (child.mouseClicked(mouseX, mouseY, button)) return true;
        }
        // When no button takes the click, it falls back to the card's own click handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Only button 0 opens the project; other mouse buttons do nothing here.
        if (button == 0) onOpen.accept(resource);
    }
}
