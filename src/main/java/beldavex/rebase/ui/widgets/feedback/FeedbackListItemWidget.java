/*
 * Draws one row of the feedback list: an avatar at the left, the post title with a byline of
 * author, relative time and optional rating, and the status text aligned right. The row is a fixed
 * 42 pixels tall. tick re-centres the avatar on the row's current position, and drawContent paints
 * the text around it. A left click runs the supplied callback. The avatar loads asynchronously
 * when the author has an id and URL, and otherwise falls back to a bundled default icon.
 */
package beldavex.rebase.ui.widgets.feedback;

import java.time.Instant;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.TimeUtils;

public class FeedbackListItemWidget extends AnimatedWidget {
    private final FeedbackModels.Post post;
    private final Runnable onClick;
    private final IconButton avatarWidget;

    public FeedbackListItemWidget(int width, FeedbackModels.Post post, Runnable onClick) {
        super(0, 0, width, 42, "");
        this.setCursorHoverReactive(true);
        // post and post.user must be non-null here, since both are dereferenced before any field
        // is assigned.
        this.message = post.title + " | " + post.user.getDisplayName() + " | " + post.status + " | " + post.content;

        this.post = post;
        this.onClick = onClick;
        this.animateElevation = false;

        this.avatarWidget = new IconButton.Builder()
                .size(32, 32)
                .iconSize(30)
                .animateElevation(false)
                .pos(getX() + 5, getY() + (getHeight() - 32) / 2)
                .build();

        // When either the id or the URL is missing, the default icon is loaded directly; if that
        // load throws, the avatar is left without an icon.
        if (post.user.id != null && post.user.avatarUrl != null) {
            BeldaVex.loadAvatar(post.user.id, post.user.avatarUrl)
                    .thenAcceptAsync(img -> ScreenManager.getInstance().execute(() -> avatarWidget.setIcon(img)));
        } else {
            try {
                avatarWidget.setIcon(ImageUtils.loadIcon("steve.png"));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Matches "closed" or "resolved" in any case; a null status returns false, because the literal
     * is the receiver.
     */
    private boolean isClosed() {
        return "closed".equalsIgnoreCase(post.status) || "resolved".equalsIgnoreCase(post.status);
    }

    @Override
    public void tick() {
        super.tick();
        avatarWidget.setPosition(getX() + 5, getY() + (getHeight() - 32) / 2);
        avatarWidget.tick();
    }

    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int padding = 10;
        int avatarSize = 24;

        avatarWidget.render(ctx, mouseX, mouseY, 0.0f);

        // textX = x + 10 + 24 + 10 = x+44, which is past the avatar button's right edge at x+37.
        int textX = getX() + padding + avatarSize + padding;

        int titleY = getY() + 14;
        int titleColor = ThemeManager.getColor(ThemeColor.text);
        ctx.drawText(post.title, textX, titleY, titleColor, true);

        // The byline sits at y+27, 13 pixels below the title.
        int metaY = titleY + 9 + 4;
        String timeString = "";
        // A null or unparseable createdAt leaves the time part empty.
        try { timeString = TimeUtils.timeSense(Instant.parse(post.createdAt).toEpochMilli()); } catch(Exception ignored) {}

        String meta = "By " + post.user.getDisplayName() + " \u2022 " + timeString;
        if (post.rating != null && !post.rating.isEmpty()) meta += " \u2022 " + post.rating;

        int metaColor = ThemeManager.getColor(ThemeColor.textDark);
        ctx.drawText(meta, textX, metaY, metaColor, false);

        String statusText = post.status;
        int statusW = TextRenderer.tr.getWidth(statusText) + 8;
        // Right-aligned with 4 pixels of padding on each side of the text and 10 from the edge.
        // statusY = y + (42-14)/2 = y+14, so the text lands at y+17.
        int statusX = getX() + getWidth() - statusW - 10;
        int statusY = getY() + (getHeight() - 14) / 2;

        ctx.drawText(statusText, statusX + 4, statusY + 3, metaColor, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0 && onClick != null) {
            onClick.run();
        }
    }
}
