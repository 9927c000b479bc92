// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A tab strip. Each tab may carry a container and a data string. Selecting a tab reports it to the
 * listener before the tab counts as visited (previousTabs). Only a user's click on a tab also
 * shows its container; setActiveTab leaves that to the listener.
 */
public class TabsManager {
    public static class Tab {
        public final String title;
        private Container container;
        private String data;
        public int x;
        public int width;

        Tab(String title, Container container) {
            this.title = title;
            this.container = container;
        }

        public Container getContainer() { return container; }
        public void setContainer(Container container) { this.container = container; }
        public void setData(String data) { this.data = data; }
        public String getData() { return data; }
    }

    public static class Builder {
        private final TabsManager tabs;

        Builder(TabsManager tabs) {
            this.tabs = tabs;
        }

        public Builder position(int x, int y) { tabs.setPosition(x, y); return this; }
        public Builder size(int width, int height) { tabs.setSize(width, height); return this; }
        public Builder onTabSelected(Consumer<Tab> listener) { tabs.onTabSelected = listener; return this; }
        public Builder allowAdd(boolean allow) { tabs.allowAdd = allow; return this; }
        public Builder allowClose(boolean allow) { tabs.allowClose = allow; return this; }
        public Builder allowReorder(boolean allow) { tabs.allowReorder = allow; return this; }
        public Builder allowRename(boolean allow) { tabs.allowRename = allow; return this; }

        public TabsManager build() {
            tabs.updateLayout();
            return tabs;
        }
    }

    private final ReScreen screen;
    private final List<Tab> tabs = new ArrayList<>();
    public final Set<Tab> previousTabs = new HashSet<>();
    private Tab activeTab;
    private Consumer<Tab> onTabSelected;
    private boolean resetEntrance;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean allowAdd;
    public boolean allowClose;
    public boolean allowReorder;
    public boolean allowRename;

    TabsManager(ReScreen screen) {
        this.screen = screen;
    }

    public Builder builder() {
        return new Builder(this);
    }

    public Tab addTab(String title, Container container) {
        Tab tab = new Tab(title, container);
        tabs.add(tab);
        updateLayout();
        return tab;
    }

    /** Selects the tab at index (ignored when out of range) and reports it to the listener. */
    public void setActiveTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        if (resetEntrance) previousTabs.clear();
        activeTab = tabs.get(index);
        if (onTabSelected != null) onTabSelected.accept(activeTab);
        previousTabs.add(activeTab);
    }

    /** A user's click on the tab at index: its container (if any) is shown, then it is selected. */
    public void click(int index) {
        if (index < 0 || index >= tabs.size()) return;
        if (tabs.get(index).container != null) screen.setActiveContainer(tabs.get(index).container);
        setActiveTab(index);
    }

    public Tab getActiveTab() {
        return activeTab;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    /** When set, every selection counts as a first visit. */
    public void setResetEntrance(boolean reset) {
        resetEntrance = reset;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /** Splits the strip's width evenly between the tabs. */
    public void updateLayout() {
        if (tabs.isEmpty()) return;
        int tabWidth = width / tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).x = x + i * tabWidth;
            tabs.get(i).width = tabWidth;
        }
    }

    public void clearTabs() {
        tabs.clear();
        previousTabs.clear();
        activeTab = null;
    }
}
