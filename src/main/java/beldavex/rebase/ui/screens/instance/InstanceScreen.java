package beldavex.rebase.ui.screens.instance;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.localcontrol.LifecycleManager;
import beldavex.rebase.localcontrol.LocalServerControllerClient;
import beldavex.rebase.localcontrol.LocalServerControllerModels;
import beldavex.rebase.ui.screens.git.GitControlScreen;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

/**
 * One local instance in one tab, with a Console view (the server's terminal output, a command field
 * and Send) and an Overview view. The server runs in the local controller; this screen starts,
 * stops and attaches to it, and polls its status about once a second while it is shown.
 */
public class InstanceScreen extends InstanceDetailsScreen {
    private static final TermSize TERMINAL_SIZE = new TermSize(120, 30);

    /**
     * Kept across init runs, so the output stays while the connector stays attached.
     */
    private final ConsoleWidget output = new ConsoleWidget();
    private final TextInputWidget commandInput = new TextInputWidget.Builder().placeholder("Command").size(400, 18).build();
    private IconButton stateLabel;
    private Container overview;
    private volatile TtyConnector connector;
    private ScheduledExecutorService poller;

    public InstanceScreen(Screen parent, Instance instance) {
        super(parent, instance);
    }

    /**
     * Each time the screen is shown it polls the status and picks up a server that already runs.
     */
    @Override
    public void init() {
        super.init();
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "Instance-Status");
                thread.setDaemon(true);
                return thread;
            });
            poller.scheduleWithFixedDelay(this::pollStatus, 0, 1, TimeUnit.SECONDS);
        }
        if (connector == null) poller.execute(this::attachIfRunning);
    }

    /**
     * Runs on the poller. A connector that came in meanwhile (Start, or an earlier attach) is kept
     * and the new one closed.
     */
    private void attachIfRunning() {
        try {
            TtyConnector running = LocalServerControllerClient.attachIfRunning(instance, TERMINAL_SIZE);
            if (running != null) ScreenManager.getInstance().execute(() -> {
                if (connector == null) connect(running);
                else running.close();
            });
        } catch (IOException e) {
            ScreenManager.getInstance().execute(() -> output.append("[controller] " + e.getMessage() + "\n"));
        }
    }

    @Override
    protected void setupHeader() {
        stateLabel = new IconButton.Builder().label(instance.getName()).size(200, 18).animateElevation(false).build();
        header().addLeft(stateLabel);
        header().addRight("close.png", this::closeScreen, "Close");
        header().addRight("git.png", () -> client.setScreen(new GitControlScreen(this, instance)), "Git");
        header().addRight("stop.png", this::stopServer, "Stop");
        header().addRight("play.png", this::startServer, "Start");
        header().build();
    }

    @Override
    protected void setupTabs() {
        tabs().builder().position(5, 36).size(width - 10, 18).onTabSelected(this::onTabSelected)
                .allowAdd(false).allowClose(false).allowReorder(false).allowRename(false).build();
        TabContext context = new TabContext(instance, instance.getPath());
        context.mainContainer = createContainer("instance", 5, 60, width - 10, height - 65);
        context.mainContainer.layout(new ManagedLayout()).padding(0).columns(1);

        Container console = new Container("console", 0, 0, width - 10, height - 65);
        console.layout(new ManagedLayout()).padding(5).columns(1);
        output.setSize(width - 20, height - 130);
        console.addWidget(output);
        console.addWidget(commandInput);
        console.addWidget(new IconButton.Builder().label("Send").imagePath("send.png").size(80, 20).onClick(this::sendCommand).build());
        overview = new Container("overview", 0, 0, width - 10, height - 65);
        overview.layout(new ManagedLayout()).padding(5).columns(1);

        context.addView(console, "console.png", "Console", null);
        context.addView(overview, "info.png", "Overview", null);
        registerTab(tabs().addTab(instance.getName(), context.mainContainer), context);
    }

    @Override
    protected void onStateChanged(InstanceState newState) {
        stateLabel.setMessage(instance.getName() + " - " + newState);
        overview.clearWidgets();
        overview.addWidget(new MarkdownWidget(String.join("\n", List.of(
                "**Name:** " + instance.getName(),
                "**Path:** " + instance.getPath(),
                "**State:** " + newState,
                "**Server jar:** " + Objects.toString(instance.getBestServerJarPath(), "-"),
                "**Startup script:** " + Objects.toString(instance.getBestStartupScriptPath(), "-"),
                "**Lifecycle mode:** " + instance.getLocalLifecycleMode())), 0, 0, width - 20, 0));
    }

    private void startServer() {
        Instance target = instance;
        LifecycleManager.beginStart(target);
        target.setState(LifecycleManager.resolve(target, target.getState(), InstanceState.STARTING));
        poller.execute(() -> {
            try {
                TtyConnector started = LocalServerControllerClient.startAndAttach(target, TERMINAL_SIZE);
                ScreenManager.getInstance().execute(() -> connect(started));
            } catch (IOException e) {
                ScreenManager.getInstance().execute(() -> {
                    output.append("[start failed] " + e.getMessage() + "\n");
                    target.setState(LifecycleManager.resolve(target, target.getState(), InstanceState.CRASHED));
                });
            }
        });
    }

    /**
     * The controller waits for the server to exit, so the status is polled again right after.
     */
    private void stopServer() {
        Instance target = instance;
        LifecycleManager.requestStop(target);
        poller.execute(() -> LocalServerControllerClient.stop(target));
        poller.execute(this::pollStatus);
    }

    private void sendCommand() {
        TtyConnector current = connector;
        if (current == null) return;
        try {
            current.write(commandInput.getText() + "\n");
            commandInput.setText("");
        } catch (IOException e) {
            output.append("[send failed] " + e.getMessage() + "\n");
        }
    }

    /**
     * Shows the new connector's output from the start (the controller replays its log) and reads
     * it on its own thread until the stream ends.
     */
    private void connect(TtyConnector next) {
        if (connector != null) connector.close();
        connector = next;
        output.clear();
        Instance target = instance;
        Thread reader = new Thread(() -> {
            char[] buffer = new char[4096];
            try {
                int read;
                while ((read = next.read(buffer, 0, buffer.length)) >= 0) {
                    String text = new String(buffer, 0, read);
                    ScreenManager.getInstance().execute(() -> {
                        if (output.append(text)) {
                            LifecycleManager.markReady(target);
                            if (poller != null) poller.execute(this::pollStatus);
                        }
                    });
                }
            } catch (IOException ignored) {
            }
            ScreenManager.getInstance().execute(() -> {
                if (connector == next) connector = null;
            });
        }, "Instance-Console");
        reader.setDaemon(true);
        reader.start();
    }

    private void pollStatus() {
        Instance target = instance;
        LocalServerControllerModels.StatusResponse status = LocalServerControllerClient.status(target);
        if (status == null || !status.ok) return;
        // A server the controller restarted after a crash has a new process and no connector yet.
        if (status.pid > 0 && connector == null) attachIfRunning();
        InstanceState reported = null;
        for (InstanceState state : InstanceState.values()) {
            if (state.name().equalsIgnoreCase(status.state)) reported = state;
        }
        InstanceState finalReported = reported;
        ScreenManager.getInstance().execute(() ->
                target.setState(LifecycleManager.resolve(target, target.getState(), finalReported)));
    }

    /**
     * Leaving for another screen (Git) keeps the server attached; closing this one detaches it.
     */
    @Override
    public void closeScreen() {
        if (connector != null) connector.close();
        connector = null;
        super.closeScreen();
    }

    @Override
    public void removed() {
        super.removed();
        if (poller != null) poller.shutdownNow();
        poller = null;
    }

    /**
     * The terminal output as lines of text, the last ones that fit shown at the bottom. Carriage
     * returns and terminal escape sequences are dropped.
     */
    private static class ConsoleWidget extends AnimatedWidget {
        private static final int MAX_CHARS = 100_000;
        private final StringBuilder text = new StringBuilder();

        ConsoleWidget() {
            super(0, 0, 400, 300, "");
            animateElevation = false;
            enableHoverColors = false;
        }

        /**
         * Returns true when the text now holds a server ready line ("Done (") that was not there
         * before.
         */
        boolean append(String chunk) {
            int from = Math.max(0, text.length() - 5);
            text.append(chunk.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]|\r", ""));
            boolean ready = text.indexOf("Done (", from) >= 0;
            if (text.length() > MAX_CHARS) text.delete(0, text.length() - MAX_CHARS);
            return ready;
        }

        void clear() {
            text.setLength(0);
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            String[] lines = text.toString().split("\n");
            int visible = Math.max(1, height / 10);
            int first = Math.max(0, lines.length - visible);
            for (int i = first; i < lines.length; i++) {
                ctx.drawText(lines[i], x + 4, y + 4 + (i - first) * 10, ThemeManager.getColor(ThemeColor.text), false);
            }
        }
    }
}
