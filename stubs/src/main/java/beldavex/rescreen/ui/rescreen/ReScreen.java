// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.TextEntry;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.HeaderBuilder;

/**
 * A screen with a header, a tab strip, containers (one of them active, i.e. shown), side panels
 * and context menus.
 */
public class ReScreen extends Screen {
    /**
     * The header's search field. Enter (key 257) while it has the focus reports its text; a live
     * search also reports every change.
     */
    public static class SearchMode implements TextEntry {
        private final boolean live;
        private String placeholder = "";
        private String text = "";
        private Consumer<String> onSearchEnter;

        public SearchMode(boolean live) {
            this.live = live;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public void setOnSearchEnter(Consumer<String> onSearchEnter) {
            this.onSearchEnter = onSearchEnter;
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
            if (live) enter();
        }

        private void enter() {
            if (onSearchEnter != null) onSearchEnter.accept(text);
        }
    }

    public final ScreenManager client = ScreenManager.getInstance();
    public TabsManager tabsManager;
    public HeaderBuilder headerBuilder = new HeaderBuilder(this);
    public final List<Container> containers = new ArrayList<>();
    public final List<SidePanel> sidePanels = new ArrayList<>();
    public Container activeContainer;
    /** The text field that last took typed text. */
    public TextEntry focused;
    private final GroupManager groupManager = new GroupManager(this);

    /** Starts from an empty header, no containers, side panels or tabs. */
    @Override
    public void init() {
        super.init();
        headerBuilder = new HeaderBuilder(this);
        containers.clear();
        sidePanels.clear();
        activeContainer = null;
        focused = null;
        if (tabsManager != null) tabsManager.clearTabs();
    }

    /** Lays out the tab strip, the containers and the visible side panels again. */
    public void updatePositions() {
        if (tabsManager != null) tabsManager.updateLayout();
        for (Container container : containers) container.updateWidgetPositions();
        for (SidePanel panel : sidePanels) {
            if (panel.isVisible()) panel.update();
        }
    }

    /** Enter (257) on the focused header search reports it; otherwise as Screen. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 && focused instanceof SearchMode search && headerBuilder.searchMode == search) {
            search.enter();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        super.removed();
        focused = null;
    }

    public HeaderBuilder header() {
        return headerBuilder;
    }

    public TabsManager tabs() {
        if (tabsManager == null) tabsManager = new TabsManager(this);
        return tabsManager;
    }

    /** A container of this screen; the first one created is active until another is set. */
    public Container createContainer(String id, int x, int y, int width, int height) {
        Container container = new Container(id, x, y, width, height);
        containers.add(container);
        if (activeContainer == null) activeContainer = container;
        return container;
    }

    public void setActiveContainer(Container container) {
        activeContainer = container;
    }

    public SidePanel createSidePanel(String id) {
        SidePanel panel = new SidePanel(this, id);
        sidePanels.add(panel);
        return panel;
    }

    public void showContextMenu(int x, int y, ContextMenuWidget.Builder builder) {
        ContextMenuWidget menu = builder.build();
        menu.show(x, y);
        addDrawableChild(menu);
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    /** True when the screen was opened as a desktop app window. */
    public boolean isDesktopWindow() {
        return client.getDesktopWindowsOverlay().windows.contains(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
