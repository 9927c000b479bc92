/*
 * Builds a form for creating a marketplace listing and runs the chain of asynchronous API calls
 * that publishes it. init builds every input widget before the create*Category methods place them
 * in the form, because those methods read the fields. The description and metadata text areas are
 * never placed on the form; the popups edit copies of their text and write it back on save.
 * publish optionally uploads an image, then creates the listing, attaches the image, and submits
 * the listing. When a preset payload exists, it then creates and submits a version. The submitting
 * flag blocks a second publish until the chain ends, and it is cleared on the ScreenManager
 * executor on both success and failure.
 */
package beldavex.rebase.ui.screens.marketplace;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

public class MarketplacePublishScreen extends ReScreen {
    private final Screen parent;
    private final String marketplaceSlug;
    private final String presetType;
    private final String presetTitle;
    private final String presetSummary;
    /**
     * When non-blank, this payload is escaped into the default metadata JSON and makes
     * publishPresetVersion create and submit a version; when null or blank, no version is created.
     */
    private final String presetPayloadJson;

    private TextInputWidget titleInput;
    private TextInputWidget slugInput;
    private TextInputWidget summaryInput;
    private TextInputWidget tagsInput;
    private TextInputWidget sourceInput;
    private TextInputWidget docsInput;
    private TextInputWidget rightsInput;
    private TextInputWidget versionInput;
    private TextInputWidget imageInput;
    private TextAreaWidget descriptionInput;
    private TextAreaWidget metadataInput;
    private DropDownWidget<String> typeDropdown;
    /**
     * Starts as presetType, or as "FLOW" when that is blank, and then follows the dropdown.
     * defaultMetadata reads it only once, during init, so a later dropdown change does not rewrite
     * the metadata text.
     */
    private String selectedType;
    /**
     * Set only by the file picker, and it takes priority over whatever is typed in imageInput when
     * resolveImagePath runs.
     */
    private Path imagePath;

    /**
     * Re-entry guard for publish, since both the header checkmark and the Submit button call it.
     */
    private boolean submitting;

    public MarketplacePublishScreen(Screen parent, String marketplaceSlug, String presetType) {
        this(parent, marketplaceSlug, presetType, "", "", null);
    }

    public MarketplacePublishScreen(Screen parent, String marketplaceSlug, String presetType, String presetTitle, String presetSummary, String presetPayloadJson) {
        this.parent = parent;
        // A null or blank marketplace slug falls back to "resync-community", so every API call and
        // upload target below always has a slug.
        this.marketplaceSlug = marketplaceSlug == null || marketplaceSlug.isBlank() ? "resync-community" : marketplaceSlug;
        this.presetType = presetType;
        this.presetTitle = presetTitle == null ? "" : presetTitle;
        this.presetSummary = presetSummary == null ? "" : presetSummary;
        this.presetPayloadJson = presetPayloadJson;
        this.selectedType = presetType == null || presetType.isBlank() ? "FLOW" : presetType;
    }

    @Override
    public void init() {
        super.init();
        // The close button is added only outside desktop mode; the submit button is added in both
        // modes.
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        header().addRight("checkmark.png", this::publish, "Submit");
        header().build();

        Container form = createContainer("marketplacePublish", 5, 36, width - 10, height - 41);
        form.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        setActiveContainer(form);

        // The dropdown must exist before createListingCategory runs, because that method adds this
        // field to a row.
        typeDropdown = new DropDownWidget.Builder(List.of(
                "RESYNC_EXTENSION",
                "FLOW",
                "UI",
                "TAB_LIST",
                "SCOREBOARD",
                "CUSTOM_CONTENT",
                "TEMPLATE",
                "TOOL"
        )).size(180, 18).selectedItem(selectedType)
                .onSelectionChanged(value -> selectedType = value)
                .build();
        titleInput = new TextInputWidget.Builder().text(presetTitle).placeholder("Title").build();
        // The slug is derived from the preset title. For example, "My Cool Flow!" becomes "my cool
        // flow!", then "my-cool-flow-" after replacement, then "my-cool-flow" after trimming.
        slugInput = new TextInputWidget.Builder().text(toSlug(presetTitle)).placeholder("Slug").build();
        summaryInput = new TextInputWidget.Builder().text(presetSummary).placeholder("Summary").build();
        tagsInput = new TextInputWidget.Builder().placeholder("Tags").build();
        sourceInput = new TextInputWidget.Builder().placeholder("Source Url").build();
        docsInput = new TextInputWidget.Builder().placeholder("Docs Url").build();
        rightsInput = new TextInputWidget.Builder().placeholder("Rights").build();
        versionInput = new TextInputWidget.Builder().text("1.0.0").placeholder("Version").build();
        imageInput = new TextInputWidget.Builder().placeholder("Project Image").build();
        // Not added to the form: it only holds the text saved from the description popup, and
        // publish reads it from here.
        descriptionInput = new TextAreaWidget.Builder().placeholder("Description").wordWrap(true).markdownImagePreview(true).markdownImageUploadTarget(marketplaceSlug, "marketplace-description-image").build();
        // Prefilled by defaultMetadata, which relies on the constructor having already set
        // selectedType and presetPayloadJson.
        metadataInput = new TextAreaWidget.Builder().text(defaultMetadata()).placeholder("{\"schemaVersion\":\"1\",\"contentType\":\"flow\",\"payloadFormat\":\"json\"}").wordWrap(true).build();

        form.addWidget(createListingCategory());
        form.addWidget(createVersionCategory());
        form.addWidget(createMediaCategory());
        form.addWidget(createLinksCategory());
        form.addWidget(createAdvancedCategory());
        form.addWidget(new IconButton.Builder()
                .label("Submit")
                .imagePath("checkmark.png")
                .size(120, 20)
                .onClick(this::publish)
                .build());
    }

    private Setting createListingCategory() {
        Setting.Builder builder = new Setting.Builder("Listing");
        builder.addRow("Type", true, 20, typeDropdown);
        builder.addRow("Title", true, 20, titleInput);
        builder.addRow("Slug", true, 20, slugInput);
        builder.addRow("Summary", true, 20, summaryInput);
        return builder.build();
    }

    private Setting createVersionCategory() {
        Setting.Builder builder = new Setting.Builder("Version");
        builder.addRow("Version", true, 20, versionInput);
        builder.addRow("Rights", true, 20, rightsInput);
        return builder.build();
    }

    private Setting createMediaCategory() {
        SquareButtonWidget imageButton = new SquareButtonWidget.Builder()
                .imagePath("upload.png")
                .onClick(this::pickImage)
                .hint("Project Image")
                .build();

        Setting.Builder builder = new Setting.Builder("Media");
        // The row pairs the typed path with an upload button, so the image can come from either
        // typing or the file picker.
        builder.addRow("Project Image", true, 20, imageInput, imageButton);
        return builder.build();
    }

    private Setting createLinksCategory() {
        Setting.Builder builder = new Setting.Builder("Links");
        builder.addRow("Tags", true, 20, tagsInput);
        builder.addRow("Source Url", true, 20, sourceInput);
        builder.addRow("Docs Url", true, 20, docsInput);
        return builder.build();
    }

    private Setting createAdvancedCategory() {
        IconButton descriptionButton = new IconButton.Builder()
                .label("Description")
                .imagePath("edit.png")
                .size(140, 20)
                .onClick(this::showDescriptionPopup)
                .build();
        IconButton metadataButton = new IconButton.Builder()
                .label("Metadata")
                .imagePath("settings.png")
                .size(140, 20)
                .onClick(this::showMetadataPopup)
                .build();

        Setting.Builder builder = new Setting.Builder("Advanced");
        builder.addRow("", true, 20, descriptionButton);
        builder.addRow("", true, 20, metadataButton);
        return builder.build();
    }

    /**
     * Opens a fresh text area seeded with the current description; edits reach descriptionInput
     * only when the save button is pressed.
     */
    private void showDescriptionPopup() {
        TextAreaWidget field = new TextAreaWidget.Builder()
                .text(descriptionInput.getText())
                .placeholder("Markdown Description")
                .wordWrap(true)
                .markdownImagePreview(true)
                .markdownImageUploadTarget(marketplaceSlug, "marketplace-description-image")
                .size(440, 160)
                .build();

        PopupWidget.Builder popupBuilder = new PopupWidget.Builder("Description").size(460, 210).setResizable(true);
        // A one-element array lets the save lambda refer to the popup, which is only built after
        // the lambda exists; it is filled before show, so save always sees the popup.
        final PopupWidget[] popupRef = new PopupWidget[1];
        SquareButtonWidget save = new SquareButtonWidget.Builder()
                .imagePath("save.png")
                .onClick(() -> {
                    descriptionInput.setText(field.getText());
                    closePopup(popupRef[0]);
                })
                .build();
        popupBuilder.addRow("", true, 160, field);
        popupBuilder.addRow("", false, 20, save);

        PopupWidget popup = popupBuilder.build();
        popupRef[0] = popup;
        addDrawableChild(popup);
        popup.show();
    }

    /**
     * Same popup pattern as the description, without markdown preview or upload; edits reach
     * metadataInput only through save.
     */
    private void showMetadataPopup() {
        TextAreaWidget field = new TextAreaWidget.Builder()
                .text(metadataInput.getText())
                .placeholder("{\"schemaVersion\":\"1\"}")
                .wordWrap(true)
                .size(440, 160)
                .build();

        PopupWidget.Builder popupBuilder = new PopupWidget.Builder("Metadata").size(460, 210).setResizable(true);
        final PopupWidget[] popupRef = new PopupWidget[1];
        SquareButtonWidget save = new SquareButtonWidget.Builder()
                .imagePath("save.png")
                .onClick(() -> {
                    metadataInput.setText(field.getText());
                    closePopup(popupRef[0]);
                })
                .build();
        popupBuilder.addRow("", true, 160, field);
        popupBuilder.addRow("", false, 20, save);

        PopupWidget popup = popupBuilder.build();
        popupRef[0] = popup;
        addDrawableChild(popup);
        popup.show();
    }

    private void closePopup(PopupWidget popup) {
        if (popup != null) popup.hide();
    }

    private void pickImage() {
        // The picker callback is moved onto the ScreenManager executor before widgets are touched.
        // A null path, such as a cancelled pick, keeps the earlier selection.
        FileUtils.pickImageFileAsync("Select Project Image", path -> ScreenManager.getInstance().execute(() -> {
            if (path != null) {
                imagePath = path;
                imageInput.setText(path.toString());
            }
        }));
    }

    private void publish() {
        if (submitting) return;
        String title = titleInput.getText().trim();
        String slug = slugInput.getText().trim();
        String summary = summaryInput.getText().trim();
        // The three required fields are checked after trimming, so input made only of whitespace
        // is rejected.
        if (title.isBlank() || slug.isBlank() || summary.isBlank()) {
            new Notification("Missing Fields", "Title Slug Summary Required", Notification.Type.WARN);
            return;
        }
        // Set before resolving the image path, so the invalid-path branch, the success callback
        // and the failure callback each have to reset it.
        submitting = true;

        Path publishImagePath;
        try {
            // Path.of throws InvalidPathException for malformed typed text; this is reported
            // directly instead of entering the async chain.
            publishImagePath = resolveImagePath();
        } catch (InvalidPathException error) {
            submitting = false;
            new Notification("Submit Failed", errorMessage(error), Notification.Type.ERROR);
            return;
        }
        // Without an image, an already-completed null future keeps the chain the same shape, and
        // the later stages treat a null image as absent.
        CompletableFuture<MarketplaceModels.MediaAsset> imageFuture = publishImagePath == null
                ? CompletableFuture.completedFuture(null)
                : BeldaVex.getInstance().getApi().uploadMedia(marketplaceSlug, "marketplace-image", null, "PUBLIC", publishImagePath);

        imageFuture
                .thenCompose(image -> {
                    // Only title, slug and summary are trimmed; the other fields are sent exactly
                    // as typed.
                    MarketplaceModels.ListingRequest request = new MarketplaceModels.ListingRequest();
                    request.title = title;
                    request.slug = slug;
                    request.summary = summary;
                    request.description = descriptionInput.getText();
                    request.rights = rightsInput.getText();
                    request.type = selectedType;
                    request.visibility = "PUBLIC";
                    request.tagsText = tagsInput.getText();
                    request.sourceUrl = sourceInput.getText();
                    request.docsUrl = docsInput.getText();
                    request.iconMediaId = image == null ? null : image.id;
                    request.metadataJson = metadataInput.getText();
                    // attachListingImage passes the created listing through, so the next stage
                    // submits it by its server-assigned slug.
                    return BeldaVex.getInstance().getApi().createMarketplaceListing(marketplaceSlug, request)
                            .thenCompose(listing -> attachListingImage(listing, image));
                })
                .thenCompose(listing -> BeldaVex.getInstance().getApi().submitMarketplaceListing(marketplaceSlug, listing.slug)
                        .thenCompose(submittedListing -> publishPresetVersion(submittedListing).thenApply(version -> submittedListing)))
                .thenAccept(listing -> ScreenManager.getInstance().execute(() -> {
                    // UI state changes and navigation are run on the ScreenManager executor
                    // because the API futures complete on other threads.
                    submitting = false;
                    new Notification("Submitted", "Listing Submitted", Notification.Type.SUCCESS);
                    ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(parent, marketplaceSlug, listing.slug, true));
                }))
                .exceptionally(error -> {
                    // Catches a failure from any stage, including the image upload and the version
                    // publish. The error usually arrives wrapped, and errorMessage digs out the
                    // root cause.
                    ScreenManager.getInstance().execute(() -> {
                        submitting = false;
                        new Notification("Submit Failed", errorMessage(error), Notification.Type.ERROR);
                    });
                    return null;
                });
    }

    /**
     * An image chosen with the picker wins over typed text; blank text means no image, and the
     * result is null.
     */
    private Path resolveImagePath() {
        if (imagePath != null) return imagePath;
        String text = imageInput.getText();
        if (text == null || text.isBlank()) return null;
        return Path.of(text.trim());
    }

    private CompletableFuture<MarketplaceModels.Listing> attachListingImage(MarketplaceModels.Listing listing, MarketplaceModels.MediaAsset image) {
        // Skips attaching and passes the listing through unchanged when the listing slug, the
        // image or the image id is missing; otherwise it adds the image as IMAGE media at position
        // 0.
        if (listing == null || listing.slug == null || image == null || image.id == null) return CompletableFuture.completedFuture(listing);
        return BeldaVex.getInstance().getApi()
                .addMarketplaceListingMedia(marketplaceSlug, listing.slug, image.id, "IMAGE", 0)
                .thenApply(media -> listing);
    }

    /**
     * Returns an already-completed future when there is no preset payload. Otherwise it creates a
     * version from the trimmed version input, or from "1.0.0" when that input is blank, and then
     * submits that version.
     */
    private CompletableFuture<?> publishPresetVersion(MarketplaceModels.Listing listing) {
        if (presetPayloadJson == null || presetPayloadJson.isBlank()) return CompletableFuture.completedFuture(null);
        return BeldaVex.getInstance().getApi().createMarketplaceVersion(
                        marketplaceSlug,
                        listing.slug,
                        versionInput.getText() == null || versionInput.getText().isBlank()
                                ? "1.0.0"
                                : versionInput.getText().trim(),
                        "stable",
                        "universal",
                        null,
                        "Initial content bundle.",
                        "{\"minecraftVersions\":[],\"resyncVersions\":[]}",
                        metadataInput.getText()
                )
                .thenCompose(version -> {
                    // A version with no id cannot be submitted, so it becomes a failed future, and
                    // publish reports "Version publish failed".
                    if (version == null || version.id == null) {
                        return CompletableFuture.failedFuture(new IllegalStateException("Version publish failed"));
                    }
                    return BeldaVex.getInstance().getApi().submitMarketplaceVersion(marketplaceSlug, listing.slug, version.id);
                });
    }

    /**
     * Builds the metadata JSON as a string. For example, type "TAB_LIST" with payload {"a":1}
     * gives contentType "tab_list" and payloadJson "{\"a\":1}", where backslashes are escaped
     * before quotes so that quote escapes are not doubled.
     */
    private String defaultMetadata() {
        String contentType = selectedType == null ? "flow" : selectedType.toLowerCase();
        // Escape the preset payload so it can be embedded as a JSON string value
        String payload = presetPayloadJson == null ? "" : presetPayloadJson.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
        return "{\"schemaVersion\":\"1\",\"contentType\":\"" + contentType + "\",\"payloadFormat\":\"json\",\"payloadJson\":\"" + payload + "\"}";
    }

    /**
     * Trims and lower-cases the value, turns each run of other characters into one hyphen, strips
     * leading and trailing hyphens, and caps the result at 90 characters. A blank value returns
     * "".
     */
    private String toSlug(String value) {
        if (value == null || value.isBlank()) return "";
        String slug = value.trim().toLowerCase().replaceAll("[^a-z0-9._-]+", "-");
        slug = slug.replaceAll("^-+", "").replaceAll("-+$", "");
        return slug.length() > 90 ? slug.substring(0, 90) : slug;
    }

    /**
     * Walks to the innermost cause, so a wrapper around an exception whose message is "timeout"
     * yields "timeout". A null or blank message yields the default text, and longer messages are
     * cut to 160 characters.
     */
    private String errorMessage(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null) current = current.getCause();
        String message = current == null ? null : current.getMessage();
        if (message == null || message.isBlank()) return "Could Not Publish Listing";
        return message.length() > 160 ? message.substring(0, 160) : message;
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
