/*
 * Shows the signed-in account as a header, with an avatar button on the left and a column of
 * markdown lines beside it: the name, then the username and email when they exist. The constructor
 * reads the account fields once from the BeldaVex singleton, builds the child widgets and starts
 * an asynchronous avatar load. tick lays the children out each frame from this widget's current
 * position and width. drawContent renders them in the same order, and the background and border
 * hooks draw nothing, so only the children show.
 */
package beldavex.rebase.ui.widgets.account;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;

public class BeldaVexAccountHeaderWidget extends AnimatedWidget {

    private final IconButton avatarWidget;
    private final MarkdownWidget nameWidget;
    private final MarkdownWidget usernameWidget;
    private final MarkdownWidget emailWidget;

    /**
     * Sizes the avatar button and also offsets the text column in tick, so changing it moves the
     * text as well.
     */
    private final int avatarSize = 84;

    public BeldaVexAccountHeaderWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.animateElevation = false;
        this.enableHoverColors = false;

        this.avatarWidget = new IconButton.Builder()
                .size(avatarSize, avatarSize)
                .iconSize(82)
                .animateElevation(false)
                .build();

        // The name falls back to the username and then to the literal "Account", with blank
        // strings treated as missing, so the heading is never empty.
        String displayName = BeldaVex.getInstance().getDisplayName();
        if (displayName == null || displayName.isBlank()) {
            displayName = BeldaVex.getInstance().getUsername();
        }
        if (displayName == null || displayName.isBlank()) {
            displayName = "Account";
        }

        String username = BeldaVex.getInstance().getUsername();
        String email = BeldaVex.getInstance().getEmail();

        // Position and width start at zero; tick supplies the real values before anything is
        // drawn.
        this.nameWidget = new MarkdownWidget("# " + displayName, 0, 0, 0, 30);

        // Only create username widget if username exists
        if (username != null && !username.isBlank()) {
            this.usernameWidget = new MarkdownWidget("**Username:** " + username, 0, 0, 0, 18);
        } else {
            this.usernameWidget = null;
        }

        // Only create email widget if email exists
        if (email != null && !email.isBlank()) {
            this.emailWidget = new MarkdownWidget("**Email:** " + email, 0, 0, 0, 18);
        } else {
            this.emailWidget = null;
        }

        // Load avatar
        if (BeldaVex.getInstance().getUserId() != null && BeldaVex.getInstance().getAvatarUrl() != null) {
            BeldaVex.loadAvatar(BeldaVex.getInstance()
                            .getUserId(),
                            BeldaVex.getInstance().getAvatarUrl())
                    .thenAcceptAsync(img -> {
                        // The icon is handed to ScreenManager.execute rather than set directly on
                        // the thread that completes the async load.
                        ScreenManager.getInstance().execute(() -> avatarWidget.setIcon(img));
                    });
        }
    }

    @Override
    public void tick() {
        super.tick();

        final int padding = 8;

        int currentX = getX() + padding;
        int currentY = getY(); // Start from the very top

        // Position Avatar
        avatarWidget.setPosition(currentX, currentY + 2);
        avatarWidget.tick();

        // Calculate remaining width for text
        int textX = currentX + avatarSize + 12;
        // The text column starts 8 + 84 + 12 = 104 pixels in, so textWidth = width - 112; a
        // 300-wide header gives 188.
        int textWidth = getWidth() - (textX - getX()) - padding;

        // Start Name near the top
        int contentY = currentY + 4;

        // Name
        nameWidget.setPosition(textX, contentY - 6);
        nameWidget.setWidth(textWidth);
        nameWidget.tick();
        // Vertical trace: the name sits at y-2, the username at y+20 and the email at y+33.
        // Without a username, the email moves up to y+20.
        contentY += 18; // Move down for username

        // Username (only if it exists)
        if (usernameWidget != null) {
            usernameWidget.setPosition(textX, contentY - 2);
            usernameWidget.setWidth(textWidth);
            usernameWidget.tick();
            contentY += 13; // Move down for email
        }

        // Email (only if it exists)
        if (emailWidget != null) {
            emailWidget.setPosition(textX, contentY - 2);
            emailWidget.setWidth(textWidth);
            emailWidget.tick();
        }
    }

    /**
     * Drawn in the same order as tick lays out, and the optional rows are skipped when they were
     * not created.
     */
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        avatarWidget.render(ctx, mouseX, mouseY, 0.0F);
        nameWidget.render(ctx, mouseX, mouseY, 0.0F);
        if (usernameWidget != null) {
            usernameWidget.render(ctx, mouseX, mouseY, 0.0F);
        }
        if (emailWidget != null) {
            emailWidget.render(ctx, mouseX, mouseY, 0.0F);
        }
    }

    protected void drawBackground(IDrawContext ctx) {
    }

    protected void drawBorder(IDrawContext ctx) {
    }
}
