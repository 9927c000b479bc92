/*
 * Collects the details of a new marketplace version in two popups and sends them to the API. This
 * object is the first popup, with version, channel, release id, file path and changelog. Its Next
 * button opens a second popup for Minecraft and ReSync compatibility and metadata JSON. The
 * choices are kept in fields here, so they survive reopening the second popup, and Save or Submit
 * copy the widget state back into them. Submitting first creates the version, then submits it by
 * the returned id; on success it runs the callback and hides both popups.
 */
package beldavex.rebase.ui.screens.marketplace;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.ReleaseModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class MarketplaceVersionPublishPopup extends PopupWidget {
    private final String marketplaceSlug;
    private final String listingSlug;
    private final Runnable onDone;
    private final Gson gson = new Gson();
    private TextInputWidget versionInput;
    private TextInputWidget releaseInput;
    private TextInputWidget fileInput;
    private TextAreaWidget changelogInput;
    private TextAreaWidget metadataInput;
    private DropDownWidget<String> channelDropdown;
    private DropDownWidget<String> minecraftDropdown;
    private DropDownWidget<String> resyncDropdown;
    /**
     * Ids offered in the dropdowns, filled by loadVersionData; the ReSync list is filled only once
     * its asynchronous request completes.
     */
    private List<String> availableMinecraftVersions = new ArrayList<>();
    private List<String> availableReSyncVersions = new ArrayList<>();
    /**
     * Chosen ids kept between openings of the data popup. Each defaults to the first (newest)
     * entry of its available list and is replaced by the dropdown's selection on Save or Submit.
     */
    private List<String> selectedMinecraftVersions = new ArrayList<>();
    private List<String> selectedReSyncVersions = new ArrayList<>();
    /**
     * Raw metadata text; blank input is stored as "{}", so once applied it is never blank.
     */
    private String metadataJson = "{}";

    public MarketplaceVersionPublishPopup(String marketplaceSlug, String listingSlug, Runnable onDone) {
        // The size given here is only a starting value; buildDetailsPopup replaces it with the
        // size and position of the built popup.
        super(0, 0, 420, 250, "Version Details");
        this.marketplaceSlug = marketplaceSlug;
        this.listingSlug = listingSlug;
        this.onDone = onDone;
        buildDetailsPopup();
        loadVersionData();
        show();
    }

    private void buildDetailsPopup() {
        // Builds a separate PopupWidget and then copies its rows, title buttons, size and position
        // into this instance, so this object itself becomes the details popup.
        PopupWidget.Builder builder = new PopupWidget.Builder(getTitle()).setResizable(false).enableCollapseOnClose(false).setAntiOutOfBound(true);
        versionInput = new TextInputWidget.Builder().placeholder("Version").build();
        releaseInput = new TextInputWidget.Builder().placeholder("Release Id").build();
        fileInput = new TextInputWidget.Builder().placeholder("File Path").build();
        changelogInput = new TextAreaWidget.Builder().placeholder("Changelog").wordWrap(true).build();
        channelDropdown = new DropDownWidget.Builder<>(List.of("stable", "beta", "alpha")).selectedItem("stable").size(160, 20).build();
        builder.addRow("Version", true, 20, versionInput);
        builder.addRow("Channel", true, 20, channelDropdown);
        builder.addRow("Release Id", true, 20, releaseInput);
        builder.addRow("File", true, 20, fileInput);
        builder.addRow("Changelog", true, 70, changelogInput);
        AnimatedButton next = new AnimatedButton.Builder().label("Next").accentType(ThemeManager.getAccent("nice")).size(90, 20).onClick(this::openDataPopup).build();
        builder.addRow("", true, 20, next);
        PopupWidget built = builder.build();
        rows.addAll(built.rows);
        titleButtons.addAll(built.titleButtons);
        setSize(built.getWidth(), built.getHeight());
        setPosition(built.getX(), built.getY());
    }

    /**
     * Each Next click builds new dropdowns from the current available lists and restores the saved
     * selections, so a ReSync list that arrived after an earlier opening appears here.
     */
    private void openDataPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Version Data").setResizable(false).enableCollapseOnClose(false).setExpandWithDropdowns(true).setAntiOutOfBound(true);
        minecraftDropdown = new DropDownWidget.Builder<>(availableMinecraftVersions).multiSelect(true).maxVisibleItems(8).size(220, 20).build();
        resyncDropdown = new DropDownWidget.Builder<>(availableReSyncVersions).multiSelect(true).maxVisibleItems(8).size(220, 20).build();
        minecraftDropdown.setSelectedItems(selectedMinecraftVersions, List.of());
        resyncDropdown.setSelectedItems(selectedReSyncVersions, List.of());
        // Starts from the stored metadata text, so edits kept by an earlier Save reappear.
        metadataInput = new TextAreaWidget.Builder().text(metadataJson).placeholder("{}").wordWrap(true).size(260, 90).build();
        builder.addRow("Minecraft", true, 20, minecraftDropdown);
        builder.addRow("ReSync", true, 20, resyncDropdown);
        builder.addRow("Metadata", true, 90, metadataInput);
        // Save only stores the values and hides the data popup; nothing is sent.
        AnimatedButton save = new AnimatedButton.Builder().label("Save").accentType(ThemeManager.getAccent("calm")).size(90, 20).onClick(() -> {
            applyDataSelections();
            hideDataPopup();
        }).build();
        AnimatedButton submit = new AnimatedButton.Builder().label("Submit").accentType(ThemeManager.getAccent("nice")).size(90, 20).onClick(() -> {
            applyDataSelections();
            submit();
        }).build();
        builder.addRow("", true, 20, save, submit);
        PopupWidget popup = builder.build();
        // A data popup from an earlier "Next" is hidden first.
        hideDataPopup();
        dataPopup = popup;
        // The popup is attached to whatever screen is current; with no current screen it is shown
        // without being added to one.
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        if (current != null) current.addDrawableChild(popup);
        popup.show();
    }

    /**
     * The data popup from the latest Next, or null before the first one; kept so it can be hidden
     * when replaced or after a successful submit.
     */
    private PopupWidget dataPopup;

    private void hideDataPopup() {
        if (dataPopup != null) dataPopup.hide();
    }

    /**
     * The null checks keep the stored values while the data widgets do not exist yet; a null or
     * blank metadata text is stored as "{}".
     */
    private void applyDataSelections() {
        if (minecraftDropdown != null) selectedMinecraftVersions = minecraftDropdown.getSelectedItems();
        if (resyncDropdown != null) selectedReSyncVersions = resyncDropdown.getSelectedItems();
        if (metadataInput != null) metadataJson = metadataInput.getText() == null || metadataInput.getText().isBlank() ? "{}" : metadataInput.getText();
    }

    private void loadVersionData() {
        // Keeps only local base versions whose type is RELEASE (case-insensitive) and orders them
        // newest release time first, with missing times last; for example, times t2 > t1 plus one
        // null give the order t2, t1, null.
        availableMinecraftVersions = Rebase.get().getLocalBaseVersions().stream()
                .filter(v -> v != null && "RELEASE".equalsIgnoreCase(v.getType()))
                .sorted(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .map(GameVersion::getId)
                .toList();
        if (!availableMinecraftVersions.isEmpty()) {
            // Stream.toList returns an unmodifiable list, so the result is copied into an
            // ArrayList; the newest id is then preselected.
            availableMinecraftVersions = new ArrayList<>(availableMinecraftVersions);
            selectedMinecraftVersions = List.of(availableMinecraftVersions.getFirst());
        }
        // The request runs asynchronously, and its result is passed through ScreenManager.execute
        // before the fields are touched.
        BeldaVex.getInstance().getApi().getReSyncReleases().thenAccept(releases -> ScreenManager.getInstance().execute(() -> {
            // Drops null or blank versions and sorts by createdAt as strings in descending order,
            // with a missing value treated as "" and so sorted last. distinct then keeps the
            // first, newest occurrence; for example, (1.2,"2"), (1.1,"1"), (1.2,null) give 1.2,
            // 1.1.
            availableReSyncVersions = releases == null ? new ArrayList<>() : releases.stream()
                    .filter(r -> r != null && r.version != null && !r.version.isBlank())
                    .sorted(Comparator.comparing((ReleaseModels.Release r) -> r.createdAt == null ? "" : r.createdAt).reversed())
                    .map(r -> r.version)
                    .distinct()
                    .toList();
            if (!availableReSyncVersions.isEmpty()) {
                availableReSyncVersions = new ArrayList<>(availableReSyncVersions);
                selectedReSyncVersions = List.of(availableReSyncVersions.getFirst());
            }
        })).exceptionally(t -> {
            // A failed request leaves the ReSync list as it was (empty on the first load) and
            // shows no message.
            return null;
        });
    }

    private void submit() {
        applyDataSelections();
        // Only the version is checked; a null or blank value stops here with a warning before any
        // request is made.
        String version = versionInput.getText() == null ? "" : versionInput.getText().trim();
        if (version.isBlank()) {
            new Notification("Missing Version", "Version Required", Notification.Type.WARN);
            return;
        }
        // A blank or null file path is sent as null, and any other text is trimmed and turned into
        // a Path. A missing result or missing id becomes a failed future, so it reaches the same
        // error handler as a failed request.
        BeldaVex.getInstance().getApi().createMarketplaceVersion(
                        marketplaceSlug,
                        listingSlug,
                        version,
                        channelDropdown.getSelectedItem(),
                        "server",
                        releaseInput.getText(),
                        changelogInput.getText(),
                        compatibilityJson(),
                        metadataJson(),
                        fileInput.getText() == null || fileInput.getText().isBlank() ? null : Path.of(fileInput.getText().trim()))
                .thenCompose(created -> created != null && created.id != null
                        ? BeldaVex.getInstance().getApi().submitMarketplaceVersion(marketplaceSlug, listingSlug, created.id)
                        : CompletableFuture.failedFuture(new IllegalStateException("Version submit failed")))
                .thenAccept(created -> ScreenManager.getInstance().execute(() -> {
                    // Runs on the screen manager's thread; the callback runs before both popups
                    // are hidden.
                    new Notification("Version Submitted", "Version Submitted", Notification.Type.SUCCESS);
                    if (onDone != null) onDone.run();
                    hideDataPopup();
                    hide();
                }))
                .exceptionally(t -> {
                    // Any failure in creating or submitting ends here, and both popups stay open
                    // with the entered values.
                    ScreenManager.getInstance().execute(() -> new Notification("Submit Failed", "Could Not Submit Version", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * For example, selections ["1.21"] and [] give
     * {"minecraftVersions":["1.21"],"resyncVersions":[]}.
     */
    private String compatibilityJson() {
        JsonObject compatibility = new JsonObject();
        compatibility.add("minecraftVersions", stringArray(selectedMinecraftVersions));
        compatibility.add("resyncVersions", stringArray(selectedReSyncVersions));
        return gson.toJson(compatibility);
    }

    /**
     * Shares its name with the field; it returns the field, or "{}" when the field is null or
     * blank.
     */
    private String metadataJson() {
        return metadataJson == null || metadataJson.isBlank() ? "{}" : metadataJson;
    }

    /**
     * A null list gives an empty array, and null or blank entries are skipped.
     */
    private JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) array.add(value);
            }
        }
        return array;
    }
}
