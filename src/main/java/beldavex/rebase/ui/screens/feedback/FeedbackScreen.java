/*
 * Drives a drill-down over the feedback API: loading channels fills the first selector, choosing a
 * channel loads its categories into the second, choosing a category lists its posts, and opening a
 * post swaps the list for its comments. Each API result, and each failure, is handed to
 * ScreenManager.execute before it touches widgets or the channel, category and selection fields.
 * The content container is the one display area, cleared and refilled by every step, while
 * showMessage puts a single label there for pending, empty or failed loads.
 */
package beldavex.rebase.ui.screens.feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.feedback.FeedbackCommentWidget;
import beldavex.rebase.ui.widgets.feedback.FeedbackListItemWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * The feedback board: a channel and a category selector, the chosen category's posts as rows, and
 * a post's comments as cards with a field to add one. A card offers deletion to admins and to the
 * comment's author; the post author's comments are marked OP.
 */
public class FeedbackScreen extends ReScreen {
    private final Screen parent;
    private Container content;
    private DropDownWidget<String> channelSelector;
    private DropDownWidget<String> categorySelector;
    private List<FeedbackModels.Channel> channels = new ArrayList<>();
    private List<FeedbackModels.Category> categories = new ArrayList<>();
    /**
     * Null until a category is picked, and reset whenever channels or categories reload; loadPosts
     * reads its id, so it must only run once this is set.
     */
    private FeedbackModels.Category category;

    public FeedbackScreen(Screen parent) {
        this.parent = parent;
    }

    public String getDesktopAppId() {
        return "feedback";
    }

    public String getDesktopAppTitle() {
        return "Feedback";
    }

    public String getDesktopAppIconPath() {
        return "info.png";
    }

    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        // Refresh restarts from the channel list, so both selectors and the chosen category are
        // reset rather than the current view being reloaded.
        header().addRight("reload.png", this::loadChannels, "Refresh");
        header().build();
        // Starts under the selector row at y 36; height minus 65 leaves a 5px bottom margin.
        content = createContainer("feedback", 5, 60, width - 10, height - 65);
        content.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        setActiveContainer(content);
        // Runs after content is created because showMessage clears and fills content straight
        // away.
        loadChannels();
    }

    private void loadChannels() {
        showMessage("Loading");
        BeldaVex.getInstance().getApi().getChannels().thenAccept(list -> ScreenManager.getInstance().execute(() -> {
            channels = list;
            // Dropping the old categories and category here keeps a category from a previous
            // channel list from being selected or its posts reloaded.
            categories = new ArrayList<>();
            category = null;
            channelSelector = replaceSelector(channelSelector, channels.stream().map(c -> c.name).toList(), this::selectChannel);
            // Until a channel is chosen the category selector is empty and its handler does
            // nothing.
            categorySelector = replaceSelector(categorySelector, List.of(), name -> {});
            showMessage(channels.isEmpty() ? "No Channels" : "Choose A Channel");
        })).exceptionally(this::loadFailed);
    }

    private void selectChannel(String name) {
        // The selectors hold only names, so the channel is found again by name; an unknown name
        // does nothing, and with duplicate names the first match wins.
        channels.stream().filter(c -> name.equals(c.name)).findFirst().ifPresent(channel -> {
            showMessage("Loading");
            BeldaVex.getInstance().getApi().getCategories(channel.id).thenAccept(list -> ScreenManager.getInstance().execute(() -> {
                categories = list;
                category = null;
                categorySelector = replaceSelector(categorySelector, categories.stream().map(c -> c.name).toList(), this::selectCategory);
                showMessage(categories.isEmpty() ? "No Categories" : "Choose A Category");
            })).exceptionally(this::loadFailed);
        });
    }

    private void selectCategory(String name) {
        categories.stream().filter(c -> name.equals(c.name)).findFirst().ifPresent(c -> {
            category = c;
            loadPosts();
        });
    }

    private void loadPosts() {
        showMessage("Loading");
        BeldaVex.getInstance().getApi().getPosts(category.id).thenAccept(posts -> ScreenManager.getInstance().execute(() -> {
            // showMessage replaces the Loading label, so returning here leaves only "No Posts" in
            // the content.
            if (posts.isEmpty()) {
                showMessage("No Posts");
                return;
            }
            content.clearWidgets();
            for (FeedbackModels.Post post : posts) {
                content.addWidget(new FeedbackListItemWidget(content.getEffectiveWidth() - 10, post, () -> openPost(post)));
            }
        })).exceptionally(this::loadFailed);
    }

    /**
     * Back to the posts, the post itself, its comments oldest first, then the comment field.
     */
    private void openPost(FeedbackModels.Post post) {
        showMessage("Loading");
        BeldaVex.getInstance().getApi().getComments(post.id).thenAccept(comments -> ScreenManager.getInstance().execute(() -> {
            int cardWidth = content.getEffectiveWidth() - 10;
            content.clearWidgets();
            content.addWidget(new IconButton.Builder().label("Back").size(80, 20).onClick(this::loadPosts).build());
            content.addWidget(new MarkdownWidget("## " + post.title + "\n" + post.content, 0, 0, cardWidth, 0));
            for (FeedbackModels.Comment comment : comments) {
                // A post without a user or user id marks no comment as OP.
                boolean op = post.user != null && post.user.id != null && post.user.id.equals(comment.user.id);
                // The post is passed along so a successful delete can reload that post's comments.
                content.addWidget(new FeedbackCommentWidget(this, cardWidth, comment.user, comment.content, comment.createdAt, op, () -> deleteComment(post, comment)));
            }
            TextInputWidget input = new TextInputWidget.Builder().placeholder("Write A Comment").size(cardWidth, 20).build();
            content.addWidget(input);
            // The text is read when Send is clicked, not when the button is built.
            content.addWidget(new IconButton.Builder().label("Send").size(80, 20).onClick(() -> sendComment(post, input.getText())).build());
        })).exceptionally(this::loadFailed);
    }

    private void sendComment(FeedbackModels.Post post, String text) {
        // Blank text sends nothing and shows no message.
        if (text == null || text.isBlank()) return;
        // On success the post is reopened, which reloads the comments with the new one and
        // rebuilds the field empty.
        BeldaVex.getInstance().getApi().createComment(post.id, text)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> openPost(post)))
                .exceptionally(t -> failed("Comment Failed", t));
    }

    private void deleteComment(FeedbackModels.Post post, FeedbackModels.Comment comment) {
        BeldaVex.getInstance().getApi().deleteComment(comment.id)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> openPost(post)))
                .exceptionally(t -> failed("Delete Failed", t));
    }

    /**
     * A new selector takes the old one's place, so a reload never stacks two.
     */
    private DropDownWidget<String> replaceSelector(DropDownWidget<String> old, List<String> names, Consumer<String> onSelect) {
        if (old != null) remove(old);
        DropDownWidget<String> selector = new DropDownWidget.Builder<>(names)
                .size(150, 18)
                .onSelectionChanged(onSelect::accept)
                .animateElevation(false)
                .build();
        addDrawableChild(selector).setPriority(100);
        // Called here so the new selector moves straight to its slot in the row at y 36.
        updatePositions();
        return selector;
    }

    /**
     * Returns null to satisfy exceptionally; the error itself is not shown, only a message in the
     * content area.
     */
    private Void loadFailed(Throwable t) {
        ScreenManager.getInstance().execute(() -> showMessage("Load Failed"));
        return null;
    }

    private Void failed(String title, Throwable t) {
        // Unlike loadFailed, this keeps the current content and reports through a notification
        // with the error's message.
        ScreenManager.getInstance().execute(() -> new Notification(title, t.getMessage(), Notification.Type.ERROR));
        return null;
    }

    private void showMessage(String message) {
        content.clearWidgets();
        content.addWidget(new IconButton.Builder().label(message).size(150, 20).animateElevation(false).build());
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        // x 5 matches the left edge of the content container below it.
        if (channelSelector != null) channelSelector.setPosition(5, 36);
        // 160 places it after the 150-wide channel selector at x 5, with a 5px gap.
        if (categorySelector != null) categorySelector.setPosition(160, 36);
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
