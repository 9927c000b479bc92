// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * A list to choose from: one item, or several in multi-select mode. Choosing fires the listener with
 * the item's text.
 */
public class DropDownWidget<T> extends AnimatedWidget {
    /** Not generic, so raw builder chains still hand the listener a String. */
    public interface SelectionListener {
        void selected(String value);
    }

    public final List<T> items;
    private final List<T> selected = new ArrayList<>();
    private final List<T> disabled = new ArrayList<>();
    public boolean multiSelect;
    public int maxVisibleItems = 10;
    private SelectionListener listener;

    DropDownWidget(List<T> items) {
        super(0, 0, 120, 18, "");
        this.items = new ArrayList<>(items);
    }

    /** Selects exactly the given items; disabled ones can no longer be chosen. */
    public void setSelectedItems(List<T> selectedItems, List<T> disabledItems) {
        selected.clear();
        selected.addAll(selectedItems);
        disabled.clear();
        disabled.addAll(disabledItems);
    }

    public List<T> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public T getSelectedItem() {
        return selected.isEmpty() ? null : selected.getFirst();
    }

    /**
     * A user's choice: replaces the selection, or toggles the item in multi-select mode, then fires
     * the listener. Items not in the list or disabled are ignored.
     */
    public void select(T item) {
        if (!items.contains(item) || disabled.contains(item)) return;
        if (!multiSelect) selected.clear();
        if (!multiSelect || !selected.remove(item)) selected.add(item);
        if (listener != null) listener.selected(String.valueOf(item));
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ctx.drawText(selected.isEmpty() ? "" : String.valueOf(selected.getFirst()), x + 4, y + (height - 8) / 2, ThemeManager.getColor(ThemeColor.text), false);
    }

    public static class Builder<T> {
        private final DropDownWidget<T> dropdown;

        public Builder(List<T> items) {
            dropdown = new DropDownWidget<>(items);
        }

        public Builder<T> selectedItem(T item) { dropdown.selected.clear(); dropdown.selected.add(item); return this; }
        public Builder<T> size(int width, int height) { dropdown.setSize(width, height); return this; }
        public Builder<T> onSelectionChanged(SelectionListener listener) { dropdown.listener = listener; return this; }
        public Builder<T> multiSelect(boolean multi) { dropdown.multiSelect = multi; return this; }
        public Builder<T> maxVisibleItems(int max) { dropdown.maxVisibleItems = max; return this; }
        public Builder<T> animateElevation(boolean animate) { dropdown.animateElevation = animate; return this; }

        public DropDownWidget<T> build() {
            return dropdown;
        }
    }
}
