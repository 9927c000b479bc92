/*
 * Renders one comment in a feedback thread: a header strip with the author's avatar button and
 * name label, the relative time and role/OP badges, above a markdown body. The widget's height is
 * not fixed. It is derived from the body's height and kept in step by recalculateHeight, setWidth
 * and tick. Clicking the avatar opens a delete context menu, but only for an admin or the
 * comment's author, and only when a delete callback was given. Avatar images load asynchronously
 * and are applied through ScreenManager.execute.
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
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.util.TimeUtils;

public class FeedbackCommentWidget extends AnimatedWidget {
    private final FeedbackModels.UserSummary user;
    private final String content;
    private final String timestamp;
    private final IconButton avatarWidget;
    private final MarkdownWidget contentWidget;
    private final int headerHeight = 25;
    private final boolean isOpAuthor;
    private final Runnable onDelete;
    private final ReScreen parentScreen;

    /**
     * user must be non-null, because its display name is read immediately. The height starts at 0
     * and is set by recalculateHeight at the end.
     */
    public FeedbackCommentWidget(ReScreen parent, int width, FeedbackModels.UserSummary user, String content, String timestamp, boolean isOpAuthor, Runnable onDelete) {
        super(0, 0, width, 0, "");
        this.parentScreen = parent;
        this.user = user;
        this.content = content;
        this.timestamp = timestamp;
        this.isOpAuthor = isOpAuthor;
        this.onDelete = onDelete;
        this.animateElevation = false;
        this.enableHoverColors = false;

        this.avatarWidget = new IconButton.Builder()
                .size(18, 18)
                .label(user.getDisplayName())
                .flat(true)
                .imagePath("steve.png")
                .animateElevation(false)
                .scissorText(false)
                .onClick(this::onAvatarClick)
                .build();

        // The request is made only for a non-null id and a non-empty URL, and a null image result
        // is ignored, so "steve.png" stays as the fallback.
        if (user.id != null && user.avatarUrl != null && !user.avatarUrl.isEmpty()) {
            BeldaVex.loadAvatar(user.id, user.avatarUrl)
                    .thenAcceptAsync(img -> ScreenManager.getInstance().execute(() -> {
                        if (img != null) avatarWidget.setIcon(img);
                    }));
        }

        // The body is placed 6 pixels in (see tick), and width - 12 leaves a matching 6-pixel
        // margin on the right.
        this.contentWidget = new MarkdownWidget(content, 0, 0, width - 12, 0);

        recalculateHeight();
    }

    /**
     * The null check lets this run before contentWidget is assigned. Example: a body height of 40
     * gives 25 + 40 + 4 = 69.
     */
    private void recalculateHeight() {
        if (this.contentWidget != null) {
            // The same height tick keeps: headerHeight + content height + 4.
            this.setHeight(headerHeight + this.contentWidget.getHeight() + 4);
        }
    }

    private void onAvatarClick() {
        boolean isAdmin = BeldaVex.getInstance().isAdmin();
        // A null current user id means the viewer is never treated as the owner.
        boolean isOwner = BeldaVex.getInstance().getUserId() != null && BeldaVex.getInstance().getUserId().equals(user.id);

        if ((isAdmin || isOwner) && onDelete != null) {
            ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(parentScreen);
            builder.addHeaderButton("delete.png", onDelete, "Delete This Comment", ThemeManager.getAccent("danger"));

            // The menu opens at the avatar's top-left corner.
            parentScreen.showContextMenu(avatarWidget.getX(), avatarWidget.getY(), builder);
        }
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        if (contentWidget != null) {
            contentWidget.setWidth(width - 12);
            recalculateHeight();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (avatarWidget != null) {
            avatarWidget.setPosition(getX() + 4, getY() + 4);
            avatarWidget.tick();
        }
        if (contentWidget != null) {
            contentWidget.setPosition(getX() + 6, getY() + headerHeight - 2);
            contentWidget.tick();

            // Recomputed every tick, so a change in the body's height after layout also resizes
            // the comment; setHeight runs only when the value differs.
            int expectedHeight = headerHeight + contentWidget.getHeight() + 4;
            if (getHeight() != expectedHeight) {
                setHeight(expectedHeight);
            }
        }
    }

    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int headerBg = ThemeManager.getColor(ThemeColor.inClickableBackground);
        int borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        int bg = ThemeManager.getColor(ThemeColor.innerBackground);

        // Fill order is body background, header strip, outer border, and then a 1-pixel divider at
        // the header's bottom edge.
        ctx.fill(getX(), getY() + headerHeight, getX() + getWidth(), getY() + getHeight(), bg);

        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + headerHeight, headerBg);

        ctx.fillBorder(getX(), getY(), getWidth() + getX(), getHeight() + getY(), 1, borderColor);
        ctx.fill(getX(), getY() + headerHeight, getX() + getWidth(), getY() + headerHeight + 1, borderColor);

        if (avatarWidget != null) {
            avatarWidget.render(ctx, mouseX, mouseY, 0.0F);
        }

        String timeStr = "";
        // A null or unparseable timestamp is caught and leaves timeStr empty, so the line reads "|
        // commented " with no time.
        try { timeStr = TimeUtils.timeSense(Instant.parse(timestamp).toEpochMilli()); } catch(Exception ignored) {}

        // The avatar button draws the name as its own label, so the meta text is placed after the
        // name's measured width plus 2.
        int textStartX = getX() + 6 + 16 + 4;
        int textY = getY() + 8 + 1;

        int nameColor = ThemeManager.getColor(ThemeColor.text);
        int metaColor = ThemeManager.getColor(ThemeColor.textDark);

        int nameWidth = TextRenderer.tr.getWidth(user.getDisplayName());
        ctx.drawText("| commented " + timeStr, textStartX + nameWidth + 2, textY, metaColor, false);

        // Badges are laid out from the right edge leftward. Example: role "ADMIN" at 30 pixels
        // wide gives badgeW 36, so its text starts at x+W-39 and the OP badge continues from
        // x+W-48. badgeY = y + (25-12)/2 = y+6.
        int badgeX = getX() + getWidth() - 6;
        int badgeH = 12;
        int badgeY = getY() + (headerHeight - badgeH) / 2;

        // No role badge is shown for a null, empty or "user" role, compared in any case.
        if (user.role != null && !user.role.isEmpty() && !user.role.equalsIgnoreCase("user")) {
            String badge = user.role.toUpperCase();
            int badgeW = TextRenderer.tr.getWidth(badge) + 6;
            badgeX -= badgeW;
            ctx.drawText(badge, badgeX + 3, badgeY + 2, metaColor, false);
            badgeX -= 6;
        }

        if (isOpAuthor) {
            String badge = "OP";
            int badgeW = TextRenderer.tr.getWidth(badge) + 6;
            badgeX -= badgeW;
            ctx.drawText(badge, badgeX + 3, badgeY + 2, metaColor, false);
        }

        if (contentWidget != null) {
            contentWidget.render(ctx, mouseX, mouseY, 0.0F);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (avatarWidget != null && avatarWidget.isMouseOver(mouseX, mouseY)) {
            avatarWidget.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        if (contentWidget != null && contentWidget.isMouseOver(mouseX, mouseY)) {
            return contentWidget.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
