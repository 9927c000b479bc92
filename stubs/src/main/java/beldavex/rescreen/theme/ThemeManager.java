// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.theme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Colours and accents of the one theme. An unknown accent name gets the default colour.
 */
public class ThemeManager {
    private static final Map<String, Integer> ACCENT_COLORS = Map.of("default", 0xFF5A8DEE, "nice", 0xFF3FB950, "calm", 0xFF58A6FF, "danger", 0xFFF85149);
    private static final Map<String, Accent> ACCENTS = new ConcurrentHashMap<>();

    public static int getColor(ThemeColor color) {
        return color.argb;
    }

    public static Accent getAccent(String name) {
        return ACCENTS.computeIfAbsent(name, n -> new Accent(n, ACCENT_COLORS.getOrDefault(n, ACCENT_COLORS.get("default"))));
    }

    public static Accent getDefaultAccent() {
        return getAccent("default");
    }
}
