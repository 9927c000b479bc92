// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util;

import java.awt.image.BufferedImage;

/**
 * Icons are names only here (no art ships): every icon is a blank 16x16 image.
 */
public class ImageUtils {
    public static BufferedImage loadIcon(String path) {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }
}
