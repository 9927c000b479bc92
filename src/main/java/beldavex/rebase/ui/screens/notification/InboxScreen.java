/*
 * Shows the user's notifications from the API in two tabs, unread and read, each backed by its own
 * scrolling container. Each load replaces the cached list. rebuild then puts every notification
 * into the container that matches its read flag and shows a centred empty message when the active
 * tab has none. Marking one or all notifications as read calls the API and reloads once the calls
 * finish. A jump button opens a marketplace listing named by the notification's target, and Escape
 * or the close button return to the parent screen.
 */
package beldavex.rebase.ui.screens.notification;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.screens.marketplace.MarketplaceDetailsScreen;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

public class InboxScreen extends ReScreen {
    /**
     * Screen restored by close.
     */
    private final Screen parent;
    private Container unreadContainer;
    private Container readContainer;
    private final IconMessage emptyMessage = new IconMessage(0, 0, 64, 64, "No Notifications", "info.png");
    /**
     * Last list returned by the API; it stays empty until a load succeeds and is left unchanged
     * when a load fails.
     */
    private List<FeedbackModels.Notification> notifications = new ArrayList<>();
    /**
     * True while the Read tab is selected. It decides which container receives loading messages
     * and which count controls the empty message.
     */
    private boolean readTabActive;

    public InboxScreen(Screen parent) {
        this.parent = parent;
    }

    public String getDesktopAppId() {
        return "inbox";
    }

    public String getDesktopAppTitle() {
        return "Inbox";
    }

    public String getDesktopAppIconPath() {
        return "info.png";
    }

    @Override
    public void init() {
        super.init();
        emptyMessage.setVisible(false);
        // Added once here, and afterwards only shown or hidden.
        addDrawableChild(emptyMessage).setPriority(4);
        header().addRight("reload.png", this::loadNotifications, "Refresh");
        header().addRight("checkmark.png", this::markAllRead, "Mark Read");
        // In desktop mode there is no close button in the header, but Escape still closes the
        // screen.
        if (!Config.desktopMode) header().addRight("close.png", this::close, "");
        header().build();
        tabs().builder()
                .position(5, 36)
                .size(width - 10, 18)
                .onTabSelected(this::onTabSelected)
                .allowAdd(false)
                .allowClose(false)
                .allowReorder(false)
                .allowRename(false)
                .build();
        // Both containers share the same bounds below the tab strip: they start at y 60 with
        // height - 65, so they end at height - 5 and leave a 5 px margin on each side.
        unreadContainer = createContainer("inboxUnread", 5, 60, width - 10, height - 65);
        unreadContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        readContainer = createContainer("inboxRead", 5, 60, width - 10, height - 65);
        readContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        // The tab data strings are what onTabSelected compares against "read".
        TabsManager.Tab unreadTab = tabs().addTab("Unread", unreadContainer);
        unreadTab.setData("unread");
        TabsManager.Tab readTab = tabs().addTab("Read", readContainer);
        readTab.setData("read");
        // Starts on the Unread tab, which matches readTabActive being false by default.
        tabsManager.setActiveTab(0);
        setActiveContainer(unreadContainer);
        // Must run after the containers exist, because showMessage clears the active one.
        loadNotifications();
    }

    private void loadNotifications() {
        emptyMessage.setVisible(false);
        // This placeholder sits in the active container until rebuild clears both containers on
        // success.
        showMessage("Loading");
        BeldaVex.getInstance().getApi().getNotifications().thenAccept(list -> ScreenManager.getInstance().execute(() -> {
            notifications = list == null ? new ArrayList<>() : list;
            rebuild();
        })).exceptionally(t -> {
            // On failure the cached list is kept and the active container shows only the failure
            // label.
            ScreenManager.getInstance().execute(() -> showMessage("Load Failed"));
            return null;
        });
    }

    /**
     * Clears both containers and adds every cached notification again. Only the active tab's count
     * decides the empty message; for example, 3 unread and 0 read on the Read tab show it.
     */
    private void rebuild() {
        unreadContainer.clearWidgets();
        readContainer.clearWidgets();
        int unreadCount = 0;
        int readCount = 0;
        for (FeedbackModels.Notification notification : notifications) {
            if (notification.read) {
                addNotificationWidget(readContainer, notification);
                readCount++;
                continue;
            }
            addNotificationWidget(unreadContainer, notification);
            unreadCount++;
        }
        boolean empty = readTabActive ? readCount == 0 : unreadCount == 0;
        emptyMessage.setVisible(empty);
        // The position is computed only when the message becomes visible, because
        // updateEmptyMessagePosition skips a hidden message.
        if (empty) updateEmptyMessagePosition();
    }

    private void addNotificationWidget(Container container, FeedbackModels.Notification notification) {
        String title = safe(notification.title, "Notification");
        // Newlines become spaces so the description stays on one line.
        String content = safe(notification.content, "No Details").replace('\n', ' ');
        String time = formatTime(notification.createdAt);
        MountableButtonWidget row = new MountableButtonWidget.Builder(title)
                .description(content)
                .hiddenText(time)
                .iconPath(iconFor(notification))
                .addButton(jumpButton(notification))
                .addButton(readButton(notification))
                .build();
        row.setHeight(34);
        if (!notification.read) row.setAccent(ThemeManager.getAccent("nice"));
        container.addWidget(row);
    }

    private SquareButtonWidget jumpButton(FeedbackModels.Notification notification) {
        SquareButtonWidget button = new SquareButtonWidget.Builder().imagePath("external.png").hint("Jump").onClick(() -> jump(notification)).build();
        // Every row gets a jump button, but it is hidden unless both the action type and the
        // target are non-blank.
        button.visible = hasAction(notification);
        return button;
    }

    private SquareButtonWidget readButton(FeedbackModels.Notification notification) {
        SquareButtonWidget button = new SquareButtonWidget.Builder().imagePath("checkmark.png").hint("Mark Read").onClick(() -> markRead(notification.id)).build();
        // Hidden for notifications that are already read.
        button.visible = !notification.read;
        return button;
    }

    private void jump(FeedbackModels.Notification notification) {
        if (!hasAction(notification)) return;
        // Marks the notification read without waiting for the call or reloading, so the row stays
        // under Unread until the next load.
        if (!notification.read) BeldaVex.getInstance().getApi().markNotificationRead(notification.id);
        if ("MARKETPLACE_LISTING".equals(notification.actionType)) {
            openMarketplaceListing(notification.actionTarget);
            return;
        }
        // Any action type other than MARKETPLACE_LISTING shows this warning.
        new Notification("Action Missing", "No Jump Target", Notification.Type.WARN);
    }

    private void openMarketplaceListing(String target) {
        // Splits at the first slash only and needs two non-blank parts: "a/b/c" gives "a" and
        // "b/c", while "a" or "/b" fails.
        String[] parts = target == null ? new String[0] : target.split("/", 2);
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            new Notification("Action Failed", "Invalid Marketplace Target", Notification.Type.ERROR);
            return;
        }
        // Opens the details screen with this inbox as its parent, so closing it comes back here.
        ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(this, parts[0], parts[1], BeldaVex.getInstance().isAdmin()));
    }

    private void markRead(String id) {
        if (id == null || id.isBlank()) return;
        // Reloads only after the call completes normally.
        BeldaVex.getInstance().getApi().markNotificationRead(id).thenRun(() -> ScreenManager.getInstance().execute(this::loadNotifications));
    }

    private void markAllRead() {
        // Sends one request at once for each unread notification that has a non-blank id.
        List<CompletableFuture<Void>> futures = notifications.stream()
                .filter(n -> n != null && !n.read && n.id != null && !n.id.isBlank())
                .map(n -> BeldaVex.getInstance().getApi().markNotificationRead(n.id))
                .toList();
        if (futures.isEmpty()) {
            new Notification("Inbox", "No Unread", Notification.Type.INFO);
            return;
        }
        // Reloads once, only after every request has completed normally.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenRun(() -> ScreenManager.getInstance().execute(this::loadNotifications));
    }

    private void showMessage(String message) {
        // Replaces whatever the active container holds with a single label.
        activeInboxContainer().clearWidgets();
        activeInboxContainer().addWidget(new IconButton.Builder().label(message).size(150, 20).animateElevation(false).build());
    }

    private boolean hasAction(FeedbackModels.Notification notification) {
        return notification != null && notification.actionType != null && !notification.actionType.isBlank() && notification.actionTarget != null && !notification.actionTarget.isBlank();
    }

    /**
     * A marketplace action sets the icon regardless of read state.
     */
    private String iconFor(FeedbackModels.Notification notification) {
        if (notification != null && "MARKETPLACE_LISTING".equals(notification.actionType)) return "download.png";
        return notification != null && notification.read ? "checkmark.png" : "info.png";
    }

    /**
     * Expects an ISO-8601 instant as parsed by Instant.parse; a missing or unparseable value gives
     * an empty string.
     */
    private String formatTime(String createdAt) {
        if (createdAt == null || createdAt.isBlank()) return "";
        try {
            return TimeUtils.timeSense(Instant.parse(createdAt).toEpochMilli());
        } catch (Exception ignored) {
            return "";
        }
    }

    private String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        updateEmptyMessagePosition();
        if (tabsManager != null) {
            tabsManager.setPosition(5, 36);
            tabsManager.setSize(width - 10, 18);
        }
        // Keeps the same bounds as set in init.
        if (unreadContainer != null) unreadContainer.setSize(width - 10, height - 65);
        if (readContainer != null) readContainer.setSize(width - 10, height - 65);
    }

    private void onTabSelected(TabsManager.Tab tab) {
        // A null tab is treated as the Unread tab.
        readTabActive = tab != null && "read".equals(tab.getData());
        setActiveContainer(activeInboxContainer());
        // Rebuilds so that the empty message reflects the newly selected tab.
        rebuild();
    }

    private Container activeInboxContainer() {
        return readTabActive ? readContainer : unreadContainer;
    }

    private void updateEmptyMessagePosition() {
        if (emptyMessage.isVisible()) {
            // Integer centring; for example, width 400 and message width 64 give x 168.
            emptyMessage.setX((width - emptyMessage.getWidth()) / 2);
            emptyMessage.setY((height - emptyMessage.getHeight()) / 2);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the escape key
        if (keyCode == 256) {
            close();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void close() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
