/*
 * Base screen for showing instances in tabs. Each tab has a TabContext holding its own instance,
 * main container and one or more views that can be switched. init clears the state left by any
 * earlier run and calls the subclass hooks setupHeader and setupTabs, in which tabs are mapped to
 * contexts through registerTab. It then attaches the state listener and activates the first tab if
 * none is active. onTabSelected moves the state listener to the tab's instance and builds a view
 * switcher when the tab has more than one view, then hands off to onViewSwitched. updatePositions
 * lays out the switcher and toolbar from right to left and sizes the active view.
 */
package beldavex.rebase.ui.screens.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.ui.widgets.ViewSwitcherWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public abstract class InstanceDetailsScreen extends ReScreen {
    protected final Screen parent;
    protected Instance instance;

    /**
     * Kept in a field so that addStateListener and removeStateListener get the same object; a new
     * method reference written at each call would be a separate object, and removal could fail to
     * match it.
     */
    protected final Consumer<InstanceState> stateListener = this::onStateChanged;

    /**
     * Keyed by the tab object itself; emptied on every init and again in removed.
     */
    protected final Map<TabsManager.Tab, TabContext> tabContexts = new HashMap<>();
    protected ViewSwitcherWidget viewSwitcher;
    /**
     * True only while init runs, so a view switcher built during init plays its entrance animation
     * even for a tab that was shown before.
     */
    private boolean resetAnimForView = true;

    /**
     * Per-tab state: the instance this tab displays, the container it fills and its switchable
     * views.
     */
    public static class TabContext {
        public Instance instance;
        public Object id;
        public Container mainContainer;
        public final List<ViewEntry> views = new ArrayList<>();
        /**
         * Remembered per tab so that returning to a tab restores the view that was last chosen
         * there.
         */
        public int selectedViewIndex = 0;

        public TabContext(Instance instance, Object id) {
            this.instance = instance;
            this.id = id;
        }

        public void addView(AnimatedWidget widget, String icon, String hint, List<AnimatedWidget> toolbarWidgets) {
            views.add(new ViewEntry(widget, icon, hint, toolbarWidgets));
        }
    }

    /**
     * toolbarWidgets may be null; every loop over it checks for that first.
     */
    public record ViewEntry(AnimatedWidget widget, String icon, String hint, List<AnimatedWidget> toolbarWidgets) {}

    public InstanceDetailsScreen(Screen parent, Instance instance) {
        this.parent = parent;
        this.instance = instance;
    }

    public String getDesktopAppId() {
        return "instance-details";
    }

    public String getDesktopAppTitle() {
        return "Instance";
    }

    public String getDesktopAppIconPath() {
        return "change.png";
    }

    @Override
    public void init() {
        super.init();
        resetAnimForView = true;

        header().reset();

        // Tabs, contexts and any old switcher are discarded first, so a repeated init does not
        // keep entries from an earlier build.
        if (tabsManager != null) tabs().clearTabs();
        tabContexts.clear();
        if (viewSwitcher != null) {
            viewSwitcher.cleanup();
            viewSwitcher = null;
        }

        setupHeader();
        setupTabs();
        tabsManager.setResetEntrance(false);

        // Fires the state hook once with the current state, so subclasses render without waiting
        // for a change.
        if (instance != null) {
            instance.addStateListener(stateListener);
            onStateChanged(instance.getState());
        }

        // Only falls back to tab 0 when tabs exist and none was activated during setup.
        if (tabsManager != null && !tabsManager.getTabs().isEmpty() && tabsManager.getActiveTab() == null) {
            tabsManager.setActiveTab(0);
        }

        resetAnimForView = false;
    }

    protected abstract void setupHeader();

    protected abstract void setupTabs();

    protected void onStateChanged(InstanceState newState) {}

    protected void registerTab(TabsManager.Tab tab, TabContext context) {
        tabContexts.put(tab, context);
        tab.setContainer(context.mainContainer);
    }

    protected void onTabSelected(TabsManager.Tab tab) {
        // Hides the toolbar widgets of every view in the context that is active before the switch.
        // This happens even if the new tab has no registered context.
        TabContext oldContext = getActiveContext();
        if (oldContext != null) {
            for (ViewEntry view : oldContext.views) {
                if (view.toolbarWidgets != null) {
                    for (AnimatedWidget w : view.toolbarWidgets) {
                        w.setVisible(false);
                    }
                }
            }
        }

        TabContext context = tabContexts.get(tab);
        if (context == null) return;

        // The listener moves from the previous instance to the context's instance, so at most one
        // instance drives this screen.
        if (instance != null) {
            instance.removeStateListener(stateListener);
        }
        if (viewSwitcher != null) {
            viewSwitcher.cleanup();
            viewSwitcher = null;
        }

        this.instance = context.instance;
        setActiveContainer(context.mainContainer);

        if (instance != null) {
            instance.addStateListener(stateListener);
            onStateChanged(instance.getState());
        }

        // A single-view tab gets no switcher, and viewSwitcher stays null, so updatePositions
        // reserves no space for it.
        if (context.views.size() > 1) {
            viewSwitcher = new ViewSwitcherWidget(this, context.mainContainer);

            for (ViewEntry view : context.views) {
                viewSwitcher.register(view.icon, view.hint, view.widget);
            }

            viewSwitcher.setOnChange(i -> onViewSwitched(context, i));
            viewSwitcher.build();
            // The entrance animation plays only if the tab is not among tabsManager.previousTabs,
            // or if this runs inside init.
            viewSwitcher.getWidget().entranceAnimationEnabled = !tabsManager.previousTabs.contains(tab) || resetAnimForView;
            viewSwitcher.getWidget().recreateButtons();
            viewSwitcher.setActiveIndex(context.selectedViewIndex);
        }

        // The stored index is applied even without a switcher, which loads the view into the
        // container.
        onViewSwitched(context, context.selectedViewIndex);
        updatePositions();
    }

    /**
     * Replaces the container content with the chosen view and shows only that view's toolbar.
     * context.views must not be empty because index 0 is read.
     */
    protected void onViewSwitched(TabContext context, int index) {
        // An index out of range falls back to 0. For example, index 3 with two views selects view
        // 0.
        if (index < 0 || index >= context.views.size()) index = 0;
        context.selectedViewIndex = index;
        ViewEntry view = context.views.get(index);

        context.mainContainer.clearWidgets();
        context.mainContainer.addWidget(view.widget);

        for (ViewEntry v : context.views) {
            boolean isActive = (v == view);
            if (v.toolbarWidgets != null) {
                for (AnimatedWidget w : v.toolbarWidgets) {
                    if (w != null) {
                        w.setVisible(isActive);
                        // Toolbar widgets become screen children the first time their view is
                        // active; after that only their visibility changes.
                        if (isActive && !widgets.contains(w)) addDrawableChild(w);
                    }
                }
            }
        }

        onViewChanged(context, view);
        updatePositions();
    }

    protected void onViewChanged(TabContext context, ViewEntry activeView) {
    }

    protected TabContext getActiveContext() {
        if (tabsManager == null || tabsManager.getActiveTab() == null) return null;
        return tabContexts.get(tabsManager.getActiveTab());
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        TabContext ctx = getActiveContext();
        if (ctx == null) return;

        // Worked layout: width 400 with a switcher 40 wide places the switcher at x 355 and leaves
        // rightX 354. A visible toolbar widget 20 wide then goes to x 334, leaving rightX 333, and
        // the tab strip gets max(100, 323) = 323.
        int topY = 36;
        int rightX = width - 5;

        if (viewSwitcher != null && viewSwitcher.getWidget() != null) {
            rightX -= viewSwitcher.getWidget().getWidth();
            viewSwitcher.setPosition(rightX, topY);
            rightX -= 1;
        }

        // Guards against a stored index that no longer fits the view list.
        if (ctx.selectedViewIndex < ctx.views.size()) {
            ViewEntry view = ctx.views.get(ctx.selectedViewIndex);
            if (view.toolbarWidgets != null) {
                for (AnimatedWidget w : view.toolbarWidgets) {
                    if (w != null && w.isVisible()) {
                        rightX -= w.getWidth();
                        w.setPosition(rightX, topY);
                        rightX -= 1;
                    }
                }
            }

            // A container that the group manager does not handle shrinks the tab strip to the
            // space left of the toolbar and fills width-10 by height-65. A managed container is
            // left alone.
            if (view.widget instanceof Container c) {
                if (!getGroupManager().isManaged(c)) {
                    int availableWidthForTabs = Math.max(100, rightX - 10);
                    if (tabsManager != null) {
                        tabsManager.setWidth(availableWidthForTabs);
                        tabsManager.updateLayout();
                    }

                    int newW = width - 10;
                    int newH = height - 65;
                    c.setWidth(newW);
                    c.setHeight(newH);
                    c.updateWidgetPositions();
                }
            } else if (view.widget instanceof AnimatedWidget w) {
                int newW = width - 10;
                int newH = height - 65;
                w.setWidth(newW);
                w.setHeight(newH);
            }

            if (!getGroupManager().isManaged(ctx.mainContainer)) {
                ctx.mainContainer.updateWidgetPositions();
            }
        }
    }

    public void closeScreen() {
        // In desktop mode the overlay may close the window itself; only if it declines does the
        // screen fall back to the parent or to close.
        if (Config.desktopMode && isDesktopWindow()) {
            DesktopWindowsOverlay overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
            if (overlay != null && overlay.requestCloseWindowForScreen(this)) return;
        }

        if (parent != null) client.setScreen(parent);
        else super.close();
    }

    @Override
    public void removed() {
        // Detaches from the current instance and drops the tab contexts, so no listener survives
        // the screen.
        super.removed();
        if (instance != null) instance.removeStateListener(stateListener);
        tabContexts.clear();
    }
}
