// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.settings;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;

/**
 * A titled settings group of labelled rows; as tall as its 20 px title plus its rows.
 */
public class Setting extends AnimatedWidget {
    public final List<PopupWidget.Row> rows = new ArrayList<>();

    Setting(String title) {
        super(0, 0, 400, 20, title);
    }

    public static class Builder {
        private final Setting setting;

        public Builder(String title) {
            setting = new Setting(title);
        }

        public Builder addRow(String label, boolean fill, int height, Widget... widgets) {
            setting.rows.add(new PopupWidget.Row(label, fill, height, List.of(widgets)));
            setting.height += height + 4;
            return this;
        }

        public Setting build() {
            return setting;
        }
    }
}
