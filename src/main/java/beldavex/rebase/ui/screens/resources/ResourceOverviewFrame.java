/*
 * Builds and keeps sized a two-tab resource page on a host ReScreen. The Overview and Versions
 * tabs each hold a scrolling single-column container, both occupying the same rectangle below the
 * tab strip, with a side panel on top. init must run before the fill and clear methods, which
 * dereference the containers without checks; updatePositions and overviewTextWidth tolerate an
 * uninitialised frame, and ready reports whether init has run. The tab callback switches which
 * container the screen treats as active.
 */
package beldavex.rebase.ui.screens.resources;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;

public class ResourceOverviewFrame {
    private final ReScreen screen;
    private final String id;
    /**
     * tabsY is the top of the 18px tab strip; contentY is the shared top of both containers and
     * the side panel.
     */
    private final int tabsY;
    private final int contentY;
    private final int sidePanelWidth;

    private Container overviewContainer;
    private Container versionsContainer;
    private SidePanel sidePanel;
    private MarkdownWidget markdownWidget;

    public ResourceOverviewFrame(ReScreen screen, String id, int tabsY, int contentY, int sidePanelWidth) {
        this.screen = screen;
        // Prefix for the created names: an id of "res" yields "resOverview", "resVersions" and
        // "resSidePanel".
        this.id = id;
        this.tabsY = tabsY;
        this.contentY = contentY;
        this.sidePanelWidth = sidePanelWidth;
    }

    public void init() {
        screen.tabs()
                .builder()
                .position(5, tabsY)
                .size(screen.getWidth() - 10, 18)
                .onTabSelected(this::onTabSwitch)
                .allowAdd(false)
                .allowClose(false)
                .allowReorder(false)
                .allowRename(false)
                .build();

        // Computed once here and again on each updatePositions; for a 400px screen with contentY
        // 60 it is 400 - 60 - 5 = 335.
        int height = contentHeight();
        overviewContainer = screen.createContainer(id + "Overview", 5, contentY, screen.getWidth() - 10, height);
        overviewContainer.layout(new ManagedLayout())
                .padding(5)
                .columns(1)
                .scrolling(true);

        versionsContainer = screen.createContainer(id + "Versions", 5, contentY, screen.getWidth() - 10, height);
        versionsContainer.layout(new ManagedLayout())
                .padding(5)
                .columns(1)
                .scrolling(true);

        // Tab index 0 is Overview and 1 is Versions; setActiveTab(0) below relies on this order.
        screen.tabs().addTab("Overview", overviewContainer);
        screen.tabs().addTab("Versions", versionsContainer);

        sidePanel = screen.createSidePanel(id + "SidePanel")
                .width(sidePanelWidth)
                .y(contentY)
                .height(height)
                .show();
        sidePanel.container()
                .layout(new ManagedLayout())
                .columns(1)
                .padding(8)
                .scrolling(true);

        // Empty placeholder. Because the side panel already exists here, overviewTextWidth takes
        // its container-based branch.
        markdownWidget = new MarkdownWidget("", 0, 0, overviewTextWidth(), 0);
        overviewContainer.addWidget(markdownWidget);
        // Overview is selected both as the tab and as the active container, so it is shown first.
        screen.tabs().setActiveTab(0);
        screen.setActiveContainer(overviewContainer);
    }

    public void setOverviewMarkdown(String markdown) {
        overviewContainer.clearWidgets();
        // Null or blank markdown shows "No Description". The field is replaced so updatePositions
        // resizes the widget now on display.
        markdownWidget = new MarkdownWidget(
                markdown == null || markdown.isBlank() ? "No Description" : markdown,
                0,
                0,
                overviewTextWidth(),
                0
        );
        overviewContainer.addWidget(markdownWidget);
    }

    public void showOverviewMessage(String message) {
        // Replaces all overview content with a single fixed 160×24 label.
        overviewContainer.clearWidgets();
        overviewContainer.addWidget(
                new IconButton.Builder()
                        .label(message)
                        .size(160, 24)
                        .animateElevation(false)
                        .build()
        );
    }

    public void clearVersions() {
        versionsContainer.clearWidgets();
    }

    public void addVersionWidget(AnimatedWidget widget) {
        versionsContainer.addWidget(widget);
    }

    public void showVersionsMessage(String message) {
        versionsContainer.clearWidgets();
        versionsContainer.addWidget(
                new IconButton.Builder()
                        .label(message)
                        .size(160, 24)
                        .animateElevation(false)
                        .build()
        );
    }

    public void clearSidePanel() {
        sidePanel.container().clearWidgets();
    }

    public void addSideWidget(AnimatedWidget widget) {
        sidePanel.addWidget(widget);
    }

    /**
     * Call after the screen is resized. Only widths and heights change, since contentY is fixed.
     * The markdown width is updated before widget positions so text wraps at the new width.
     */
    public void updatePositions() {
        int height = contentHeight();
        int width = screen.getWidth() - 10;

        if (overviewContainer != null) {
            overviewContainer.setSize(width, height);
            if (markdownWidget != null) {
                markdownWidget.setWidth(overviewTextWidth());
            }
            overviewContainer.updateWidgetPositions();
        }

        if (versionsContainer != null) {
            versionsContainer.setSize(width, height);
            versionsContainer.updateWidgetPositions();
        }

        if (sidePanel != null) {
            sidePanel.y(contentY).height(height);
        }
    }

    public int overviewTextWidth() {
        // Before init the width is estimated from the screen: for width 800 and side panel 200 it
        // is 800 - 200 - 20 = 580, but never below 160.
        if (overviewContainer == null || sidePanel == null) return Math.max(160, screen.getWidth() - sidePanelWidth - 20);
        // After init it subtracts padding on both sides and the side panel's animated width, so it
        // tracks the panel while it slides. For example, 790 - 2 × 5 - 200 = 580.
        return Math.max(
                160,
                (int) (overviewContainer.getEffectiveWidth()
                        - overviewContainer.getPadding() * 2
                        - sidePanel.getAnimatedWidth())
        );
    }

    public boolean ready() {
        return overviewContainer != null && versionsContainer != null && sidePanel != null;
    }

    private void onTabSwitch(TabsManager.Tab tab) {
        // A tab without a container leaves the current active container in place.
        if (tab != null && tab.getContainer() != null) {
            screen.setActiveContainer(tab.getContainer());
        }
    }

    private int contentHeight() {
        return screen.getHeight() - contentY - 5;
    }
}
