// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

/**
 * Shows an image; null shows nothing.
 */
public class ImageWidget extends AnimatedWidget {
    public BufferedImage image;

    public ImageWidget(BufferedImage image, int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.image = image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
