package beldavex.rebase.ui.widgets.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.TextEntry;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

/**
 * A multi-line text field. Lines are cut at the width, or wrapped at word boundaries with word
 * wrap. With markdown image preview, the images the markdown links are listed under the text.
 * With an upload target, an "Upload Image" action in the bottom right corner uploads a picked
 * image and appends a markdown link to it.
 */
public class TextAreaWidget extends AnimatedWidget implements TextEntry {
    private static final String UPLOAD_LABEL = "Upload Image";
    private static final Pattern MARKDOWN_IMAGE = Pattern.compile("!\\[([^\\]]*)\\]\\(([^)\\s]+)\\)");
    private static final int LINE_HEIGHT = 10;

    private String text = "";
    private String placeholder = "";
    private boolean wordWrap;
    private boolean markdownImagePreview;
    /**
     * Media project and category of uploaded images; no upload action while the project is null.
     */
    private String uploadProjectId;
    private String uploadCategory;

    private TextAreaWidget() {
        super(0, 0, 260, 70, "");
    }

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        if (text.isEmpty()) lines.add(placeholder);
        else for (String line : text.split("\n", -1)) lines.addAll(fit(line));
        if (markdownImagePreview) {
            Matcher images = MARKDOWN_IMAGE.matcher(text);
            while (images.find()) lines.add("Image: " + (images.group(1).isBlank() ? images.group(2) : images.group(1)));
        }
        int rows = Math.max(1, (height - 8) / LINE_HEIGHT);
        for (int i = 0; i < Math.min(rows, lines.size()); i++) {
            ctx.drawText(lines.get(i), x + 4, y + 4 + i * LINE_HEIGHT, ThemeManager.getColor(text.isEmpty() ? ThemeColor.textDark : ThemeColor.text), false);
        }
        if (uploadProjectId != null) ctx.drawText(UPLOAD_LABEL, uploadLabelX(), uploadLabelY(), ThemeManager.getColor(ThemeColor.textDark), false);
    }

    /**
     * A click on the upload label starts the image upload.
     */
    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (uploadProjectId != null && mouseX >= uploadLabelX() && mouseY >= uploadLabelY()) uploadImage();
    }

    private int uploadLabelX() {
        return x + width - TextRenderer.tr.getWidth(UPLOAD_LABEL) - 4;
    }

    private int uploadLabelY() {
        return y + height - LINE_HEIGHT - 2;
    }

    /**
     * One text line as drawn: cut at the width, or broken into several between words with word
     * wrap.
     */
    private List<String> fit(String line) {
        int room = width - 8;
        List<String> out = new ArrayList<>();
        if (!wordWrap) {
            String cut = line;
            while (!cut.isEmpty() && TextRenderer.tr.getWidth(cut) > room) cut = cut.substring(0, cut.length() - 1);
            out.add(cut);
            return out;
        }
        StringBuilder current = new StringBuilder();
        for (String word : line.split(" ", -1)) {
            String next = current.isEmpty() ? word : current + " " + word;
            if (!current.isEmpty() && TextRenderer.tr.getWidth(next) > room) {
                out.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(next);
            }
        }
        out.add(current.toString());
        return out;
    }

    /**
     * Picks an image, uploads it to the target and appends ![file name](download url) on a line of
     * its own.
     */
    private void uploadImage() {
        FileUtils.pickImageFileAsync("Select Image", path -> {
            if (path == null) return;
            String name = path.getFileName().toString();
            BeldaVex.getInstance().getApi().uploadMedia(uploadProjectId, uploadCategory, name, "PUBLIC", path)
                    .thenAccept(asset -> ScreenManager.getInstance().execute(() -> appendImage(name, asset)))
                    .exceptionally(error -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Upload Failed", "Could not upload image.", Notification.Type.ERROR));
                        return null;
                    });
        });
    }

    private void appendImage(String name, MarketplaceModels.MediaAsset asset) {
        String url = asset == null ? null : BeldaVex.getInstance().getApi().getMediaDownloadUrl(asset.id);
        if (url == null) {
            new Notification("Upload Failed", "No image link.", Notification.Type.ERROR);
            return;
        }
        text = text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + "![" + name + "](" + url + ")";
    }

    public static class Builder {
        private final TextAreaWidget area = new TextAreaWidget();

        public Builder text(String text) {
            area.setText(text);
            return this;
        }

        public Builder placeholder(String placeholder) {
            area.placeholder = placeholder == null ? "" : placeholder;
            return this;
        }

        public Builder size(int width, int height) {
            area.setSize(width, height);
            return this;
        }

        public Builder wordWrap(boolean wordWrap) {
            area.wordWrap = wordWrap;
            return this;
        }

        public Builder markdownImagePreview(boolean preview) {
            area.markdownImagePreview = preview;
            return this;
        }

        /**
         * Gives the area its image upload, into this media project and category.
         */
        public Builder markdownImageUploadTarget(String projectId, String category) {
            area.uploadProjectId = projectId;
            area.uploadCategory = category;
            return this;
        }

        public TextAreaWidget build() {
            return area;
        }
    }
}
