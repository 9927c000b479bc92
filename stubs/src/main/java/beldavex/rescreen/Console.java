// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.platform.TextRecordingContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.TextEntry;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.HeaderBuilder;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.ImageWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.FileUtils;

/**
 * The console window's commands: apps | open &lt;appId&gt; [arg] | show | click &lt;text&gt; |
 * type &lt;placeholder or row label&gt; &lt;text&gt; | select [&lt;placeholder or row label&gt;] &lt;item&gt; |
 * toggle &lt;row text&gt; | tab &lt;name&gt; | key &lt;code&gt; [modifiers] | pick [&lt;path&gt;] | wait &lt;ms&gt;.
 * Each runs on the UI thread, followed by one frame (tick) of the current screen; "wait" sleeps on
 * the reading thread so queued UI work runs meanwhile. A failure prints one "[error]" line.
 */
final class Console {
    /** One line of the screen: its text, what it stands for, the widget holding it, the label of its row. */
    private record Entry(int depth, String text, Object target, AnimatedWidget owner, String context) {}

    private Console() {}

    static void run(String line) {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        try {
            if (parts[0].equals("wait")) Thread.sleep(Long.parseLong(arg));
            ScreenManager.getInstance().runAndWait(() -> {
                try {
                    if (!parts[0].equals("wait")) dispatch(parts[0], arg);
                } catch (Throwable t) {
                    error(t);
                }
                try {
                    frame();
                } catch (Throwable t) {
                    error(t);
                }
            });
        } catch (Throwable t) {
            error(t);
        }
    }

    private static void error(Throwable t) {
        String text = t.getMessage() == null ? t.toString() : t.getClass().getSimpleName() + ": " + t.getMessage();
        Main.print("[error] " + text.replace('\n', ' '));
    }

    private static void dispatch(String command, String arg) {
        switch (command) {
            case "apps" -> {
                synchronized (Main.APPS) {
                    Main.APPS.keySet().forEach(Main::print);
                }
            }
            case "open" -> open(arg);
            case "show" -> show();
            case "click" -> click(arg);
            case "type" -> type(arg);
            case "select" -> select(arg);
            case "toggle" -> toggle(arg);
            case "tab" -> tab(arg);
            case "key" -> key(arg);
            case "pick" -> pick(arg);
            default -> Main.print("[error] unknown command: " + command);
        }
    }

    private static void open(String arg) {
        String[] parts = arg.split("\\s+", 2);
        Consumer<String> opener = Main.APPS.get(parts[0]);
        if (opener == null) {
            Main.print("[error] unknown app: " + parts[0]);
            return;
        }
        ScreenManager manager = ScreenManager.getInstance();
        Screen before = manager.getCurrentScreen();
        opener.accept(parts.length > 1 ? parts[1] : "");
        Screen after = manager.getCurrentScreen();
        if (after != null && after != before) manager.getDesktopWindowsOverlay().windows.add(after);
    }

    /** One frame: the visible widgets of the current screen tick (containers lay out their widgets). */
    private static void frame() {
        Screen screen = ScreenManager.getInstance().getCurrentScreen();
        if (screen == null) return;
        for (AnimatedWidget w : new ArrayList<>(screen.widgets)) {
            if (w.isVisible()) w.tick();
        }
        if (!(screen instanceof ReScreen rs)) return;
        tick(rs.headerBuilder);
        if (rs.activeContainer != null && !screen.widgets.contains(rs.activeContainer)) rs.activeContainer.tick();
        for (SidePanel panel : rs.sidePanels) {
            if (!panel.isVisible()) continue;
            tick(panel.header);
            panel.container().tick();
        }
    }

    private static void tick(HeaderBuilder header) {
        if (header == null) return;
        header.left.forEach(AnimatedWidget::tick);
        header.right.forEach(AnimatedWidget::tick);
    }

    // ---- what the screen shows ----

    private static void show() {
        Screen screen = ScreenManager.getInstance().getCurrentScreen();
        if (screen == null) {
            Main.print("screen none");
            return;
        }
        Main.print("screen " + name(screen));
        List<Entry> entries = layout(screen);
        entries.addAll(overlays(screen));
        for (Entry e : entries) Main.print("  ".repeat(e.depth + 1) + e.text);
    }

    /** Popups and open context menus, topmost first. */
    private static List<Entry> overlays(Screen screen) {
        List<Entry> out = new ArrayList<>();
        for (AnimatedWidget w : byPriority(screen).reversed()) {
            if (w instanceof PopupWidget || w instanceof ContextMenuWidget menu && menu.isOpen()) add(out, w, 0, null);
        }
        return out;
    }

    /** Header, tabs, drawable children, the active container and the visible side panels. */
    private static List<Entry> layout(Screen screen) {
        List<Entry> out = new ArrayList<>();
        ReScreen rs = screen instanceof ReScreen r ? r : null;
        if (rs != null) {
            header(out, rs.headerBuilder, 0);
            if (rs.tabsManager != null && !rs.tabsManager.getTabs().isEmpty()) {
                out.add(new Entry(0, "tabs", null, null, null));
                for (TabsManager.Tab tab : rs.tabsManager.getTabs()) {
                    out.add(new Entry(1, "tab " + q(tab.title) + (tab == rs.tabsManager.getActiveTab() ? " (active)" : ""), tab, null, null));
                }
            }
        }
        for (AnimatedWidget w : byPriority(screen).reversed()) {
            if (!(w instanceof PopupWidget || w instanceof ContextMenuWidget)) add(out, w, 0, null);
        }
        if (rs == null) return out;
        if (rs.activeContainer != null && !screen.widgets.contains(rs.activeContainer)) add(out, rs.activeContainer, 0, null);
        for (SidePanel panel : rs.sidePanels) {
            if (!panel.isVisible()) continue;
            out.add(new Entry(0, "panel " + panel.id, null, null, null));
            header(out, panel.header, 1);
            add(out, panel.container(), 1, null);
        }
        return out;
    }

    private static List<AnimatedWidget> byPriority(Screen screen) {
        List<AnimatedWidget> widgets = new ArrayList<>(screen.widgets);
        widgets.sort(Comparator.comparingInt(w -> w.priority));
        return widgets;
    }

    private static void header(List<Entry> out, HeaderBuilder header, int depth) {
        if (header == null || header.left.isEmpty() && header.right.isEmpty() && header.searchMode == null) return;
        out.add(new Entry(depth, "header", null, null, null));
        header.left.forEach(w -> add(out, w, depth + 1, null));
        if (header.searchMode != null) {
            ReScreen.SearchMode search = header.searchMode;
            out.add(new Entry(depth + 1, "search " + q(search.getPlaceholder()) + " = " + q(search.getText()), search, null, null));
        }
        header.right.forEach(w -> add(out, w, depth + 1, null));
    }

    private static void add(List<Entry> out, AnimatedWidget w, int depth, String context) {
        if (w == null || !w.isVisible()) return;
        out.add(new Entry(depth, describe(w), w, w, context));
        if (w instanceof Container c) {
            c.getWidgets().forEach(child -> add(out, child, depth + 1, null));
        } else if (w instanceof PopupWidget popup) {
            if (popup.collapsed) return;
            for (PopupWidget.TitleButton b : popup.titleButtons) out.add(new Entry(depth + 1, "button " + q(b.label()), b, popup, null));
            rows(out, popup.rows, depth + 1);
        } else if (w instanceof Setting setting) {
            rows(out, setting.rows, depth + 1);
        } else if (w instanceof MountableButtonWidget row) {
            row.widgets.forEach(child -> add(out, child, depth + 1, row.message));
            row.buttons.forEach(child -> add(out, child, depth + 1, row.message));
        } else if (w instanceof ContextMenuWidget menu) {
            for (ContextMenuWidget.Item b : menu.headerButtons) out.add(new Entry(depth + 1, "button [" + b.label() + "]" + hint(b.hint()), b, menu, null));
            for (ContextMenuWidget.Item i : menu.items) out.add(new Entry(depth + 1, "item " + q(i.label()) + hint(i.hint()) + (i.action() == null ? " (inactive)" : ""), i, menu, null));
        } else if (isProject(w)) {
            // Project widgets draw their own text: it is recorded and listed under them.
            TextRecordingContext recorder = new TextRecordingContext();
            try {
                w.render(recorder, -1, -1, 0);
            } catch (RuntimeException e) {
                out.add(new Entry(depth + 1, "| (render failed: " + e + ")", null, null, null));
            }
            for (TextRecordingContext.Text t : recorder.texts) out.add(new Entry(depth + 1, "| " + t.text().replace("\n", "\\n"), t, w, null));
        }
    }

    private static void rows(List<Entry> out, List<PopupWidget.Row> rows, int depth) {
        for (PopupWidget.Row row : rows) {
            boolean labelled = row.label != null && !row.label.isBlank();
            if (labelled) out.add(new Entry(depth, "row " + q(row.label), null, null, null));
            for (Widget w : row.widgets) {
                if (w instanceof AnimatedWidget a) add(out, a, labelled ? depth + 1 : depth, row.label);
            }
        }
    }

    private static String describe(AnimatedWidget w) {
        String s;
        if (w instanceof IconButton b) s = "button" + opt(b.message) + icon(b.imagePath) + hint(b.hint);
        else if (w instanceof SquareButtonWidget b) s = "button" + icon(b.imagePath) + hint(b.hint);
        else if (w instanceof AnimatedButton) s = "button" + opt(w.message);
        else if (w instanceof TextEntry e) s = (w instanceof TextInputWidget ? "input" : name(w)) + " " + q(e.getPlaceholder()) + " = " + q(e.getText());
        else if (w instanceof DropDownWidget<?> d) s = "dropdown" + (d.multiSelect ? " (multi)" : "") + " " + items(d);
        else if (w instanceof ToggleWidget t) s = "toggle" + opt(t.message) + (t.getValue() ? " on" : " off");
        else if (w instanceof MountableButtonWidget m) s = "item " + q(m.message) + (m.description.isEmpty() ? "" : " - " + q(m.description)) + (m.hiddenText.isEmpty() ? "" : " hidden " + q(m.hiddenText)) + icon(m.iconPath);
        else if (w instanceof PopupWidget p) s = "popup " + q(p.getTitle()) + (p.collapsed ? " (collapsed)" : "");
        else if (w instanceof Setting) s = "setting " + q(w.message);
        else if (w instanceof Container c) s = "container" + (c.id == null ? "" : " " + c.id);
        else if (w instanceof ContextMenuWidget) s = "menu";
        else if (w instanceof MarkdownWidget) s = "text " + q(w.message);
        else if (w instanceof IconMessage m) s = "message " + q(m.message) + icon(m.iconPath);
        else if (w instanceof ImageWidget i) s = "image" + (i.image == null ? " (empty)" : "");
        else s = name(w) + opt(w.message);
        return w.active ? s : s + " (inactive)";
    }

    private static String items(DropDownWidget<?> d) {
        List<String> shown = new ArrayList<>();
        List<?> selected = d.getSelectedItems();
        for (Object item : d.items) shown.add(selected.contains(item) ? "[" + item + "]" : String.valueOf(item));
        return String.join(" | ", shown);
    }

    private static boolean isProject(AnimatedWidget w) {
        return !w.getClass().getName().startsWith("beldavex.rescreen.");
    }

    private static String name(Object o) {
        String simple = o.getClass().getSimpleName();
        return simple.isEmpty() ? o.getClass().getName() : simple;
    }

    private static String q(String s) {
        return "\"" + (s == null ? "" : s.replace("\n", "\\n")) + "\"";
    }

    private static String opt(String s) {
        return s == null || s.isBlank() ? "" : " " + q(s);
    }

    private static String icon(String path) {
        return path == null ? "" : " [" + path + "]";
    }

    private static String hint(String hint) {
        return hint == null || hint.isBlank() ? "" : " hint " + q(hint);
    }

    // ---- input ----

    /** Entries in the order input looks for them: popups and menus first. */
    private static List<Entry> searchOrder() {
        Screen screen = ScreenManager.getInstance().getCurrentScreen();
        if (screen == null) return new ArrayList<>();
        List<Entry> entries = overlays(screen);
        entries.addAll(layout(screen));
        return entries;
    }

    private static boolean usable(Entry e) {
        return !(e.target instanceof AnimatedWidget w) || w.active;
    }

    /** "click &lt;text&gt; #n" takes the n-th match in show order, where several share the text. */
    private static void click(String text) {
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.*\\S)\\s+#(\\d+)").matcher(text);
        int skip = nth.matches() ? Integer.parseInt(nth.group(2)) - 1 : 0;
        String wanted = nth.matches() ? nth.group(1) : text;
        for (Entry e : searchOrder()) {
            if (!usable(e) || names(e.target).stream().noneMatch(name -> name != null && name.trim().equalsIgnoreCase(wanted))) continue;
            if (skip-- == 0) {
                press(e);
                return;
            }
        }
        Main.print("[error] nothing to click: " + text);
    }

    private static List<String> names(Object target) {
        if (target instanceof TabsManager.Tab tab) return List.of(tab.title);
        if (target instanceof PopupWidget.TitleButton b) return Arrays.asList(b.label());
        if (target instanceof ContextMenuWidget.Item i) return Arrays.asList(i.label(), i.hint());
        if (target instanceof TextRecordingContext.Text t) return List.of(t.text());
        if (target instanceof IconButton b) return Arrays.asList(b.message, b.hint, b.imagePath);
        if (target instanceof SquareButtonWidget b) return Arrays.asList(b.hint, b.imagePath);
        if (target instanceof AnimatedButton || target instanceof MountableButtonWidget || target instanceof ToggleWidget || target instanceof PopupWidget
                || target instanceof AnimatedWidget w && isProject(w)) return Arrays.asList(((AnimatedWidget) target).message);
        return List.of();
    }

    private static void press(Entry e) {
        ScreenManager manager = ScreenManager.getInstance();
        if (e.target instanceof TabsManager.Tab tab) {
            TabsManager tabs = ((ReScreen) manager.getCurrentScreen()).tabsManager;
            tabs.click(tabs.getTabs().indexOf(tab));
        } else if (e.target instanceof PopupWidget.TitleButton b) {
            if (b.action() != null) b.action().run();
        } else if (e.target instanceof ContextMenuWidget.Item item) {
            ((ContextMenuWidget) e.owner).choose(item);
        } else if (e.target instanceof TextRecordingContext.Text t) {
            manager.mouseX = t.x() + 1;
            manager.mouseY = t.y() + 1;
            e.owner.mouseClicked(t.x() + 1, t.y() + 1, 0);
        } else if (e.target instanceof PopupWidget popup) {
            popup.collapse(!popup.collapsed);
        } else if (e.target instanceof AnimatedWidget w) {
            double cx = w.getX() + w.getWidth() / 2.0;
            double cy = w.getY() + w.getHeight() / 2.0;
            manager.mouseX = cx;
            manager.mouseY = cy;
            if (isProject(w)) w.mouseClicked(cx, cy, 0);
            else w.onClick(cx, cy, 0);
        }
    }

    /** True when arg is key, or starts with key and a space (case-insensitive). */
    private static boolean startsWith(String arg, String key) {
        return key != null && !key.isBlank() && (arg.equalsIgnoreCase(key) || arg.regionMatches(true, 0, key + " ", 0, key.length() + 1));
    }

    private static void type(String arg) {
        TextEntry best = null;
        int keyLength = -1;
        for (Entry e : searchOrder()) {
            if (!(e.target instanceof TextEntry entry) || !usable(e)) continue;
            for (String key : Arrays.asList(entry.getPlaceholder(), e.context)) {
                if (startsWith(arg, key) && key.length() > keyLength) {
                    best = entry;
                    keyLength = key.length();
                }
            }
        }
        if (best == null) {
            Main.print("[error] no text field: " + arg);
            return;
        }
        best.setText(arg.length() > keyLength ? arg.substring(keyLength + 1) : "");
        if (ScreenManager.getInstance().getCurrentScreen() instanceof ReScreen rs) rs.focused = best;
    }

    @SuppressWarnings("unchecked")
    private static void select(String arg) {
        List<Entry> entries = searchOrder();
        // First a dropdown named by its row label, then any dropdown holding the item.
        for (boolean labelled : new boolean[]{true, false}) {
            for (Entry e : entries) {
                if (!(e.target instanceof DropDownWidget<?> dropdown) || !usable(e)) continue;
                if (labelled && !(startsWith(arg, e.context) && arg.length() > e.context.length())) continue;
                Object item = item(dropdown, labelled ? arg.substring(e.context.length() + 1).trim() : arg);
                if (item != null) {
                    ((DropDownWidget<Object>) dropdown).select(item);
                    return;
                }
            }
        }
        Main.print("[error] no dropdown item: " + arg);
    }

    private static Object item(DropDownWidget<?> dropdown, String text) {
        for (Object item : dropdown.items) {
            if (String.valueOf(item).equalsIgnoreCase(text)) return item;
        }
        return null;
    }

    private static void toggle(String arg) {
        for (Entry e : searchOrder()) {
            if (e.target instanceof ToggleWidget t && usable(e) && (arg.equalsIgnoreCase(t.message) || arg.equalsIgnoreCase(e.context))) {
                t.onClick(t.getX(), t.getY(), 0);
                return;
            }
        }
        Main.print("[error] no toggle: " + arg);
    }

    private static void tab(String name) {
        if (ScreenManager.getInstance().getCurrentScreen() instanceof ReScreen rs && rs.tabsManager != null) {
            List<TabsManager.Tab> tabs = rs.tabsManager.getTabs();
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).title.equalsIgnoreCase(name)) {
                    rs.tabsManager.click(i);
                    return;
                }
            }
        }
        Main.print("[error] no tab: " + name);
    }

    private static void key(String arg) {
        Screen screen = ScreenManager.getInstance().getCurrentScreen();
        if (screen == null) {
            Main.print("[error] no screen");
            return;
        }
        String[] parts = arg.split("\\s+");
        screen.keyPressed(Integer.parseInt(parts[0]), 0, parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    private static void pick(String arg) {
        if (!FileUtils.completePick(arg.isEmpty() ? null : Path.of(arg))) Main.print("[error] no file picker is waiting");
        else if (arg.isEmpty()) Main.print("[picker] cancelled");
    }
}
