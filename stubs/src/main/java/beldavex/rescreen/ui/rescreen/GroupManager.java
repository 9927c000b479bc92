// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.rescreen;

/**
 * Knows which containers are laid out by someone other than their screen: a side panel's
 * container is sized by its panel.
 */
public class GroupManager {
    private final ReScreen screen;

    GroupManager(ReScreen screen) {
        this.screen = screen;
    }

    public boolean isManaged(Container container) {
        return screen.sidePanels.stream().anyMatch(panel -> panel.container() == container);
    }
}
