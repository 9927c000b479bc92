// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.theme;

/**
 * Theme colours of the dark theme (ARGB).
 */
public enum ThemeColor {
    text(0xFFE6E6E6),
    textDark(0xFF9A9A9A),
    inClickableBackground(0xFF2A2A2E),
    innerBorder(0xFF3C3C42),
    innerBackground(0xFF1E1E22);

    final int argb;

    ThemeColor(int argb) {
        this.argb = argb;
    }
}
