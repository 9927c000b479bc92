package beldavex.rebase.ui.screens.account;

import beldavex.rebase.ui.widgets.account.BeldaVexAccountHeaderWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;

/**
 * Shows the signed-in account's header: avatar, name, username and email.
 */
public class AccountScreen extends ReScreen {
    private final Screen parent;

    public AccountScreen(Screen parent) {
        this.parent = parent;
    }

    public String getDesktopAppId() {
        return "account";
    }

    public String getDesktopAppTitle() {
        return "Account";
    }

    public String getDesktopAppIconPath() {
        return "user.png";
    }

    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        header().build();
        // The header widget reads the session once, so it shows the account as it was when the
        // screen opened. 90 px fits the 84 px avatar.
        addDrawableChild(new BeldaVexAccountHeaderWidget(5, 36, width - 10, 90));
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
