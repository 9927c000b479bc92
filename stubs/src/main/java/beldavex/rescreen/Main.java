// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The window, here a console: one command a line from stdin, run on the UI thread (see Console
 * for the commands), and the desktop's app registry behind "apps" and "open".
 */
public class Main {
    /** Native window handle; the console window has none. */
    public static long window = 0;

    static final Map<String, Consumer<String>> APPS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Object OUT = new Object();
    private static StringBuilder capture;

    public static void setTitle(String title) {
        print("[title] " + title);
    }

    /** Registers a desktop app; "open &lt;id&gt; [arg]" runs opener with the rest of the line ("" if none). */
    public static void registerApp(String id, Consumer<String> opener) {
        APPS.put(id, opener);
    }

    /** Reads commands from stdin until EOF or "quit", each one finished before the next is read. */
    public static void runConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                if (!line.isBlank()) command(line);
            }
        } catch (IOException e) {
            print("[error] console: " + e.getMessage());
        }
    }

    /** Runs one console command and returns everything printed while it ran (also printed to stdout). */
    public static synchronized String command(String line) {
        synchronized (OUT) {
            capture = new StringBuilder();
        }
        Console.run(line.trim());
        synchronized (OUT) {
            String printed = capture.toString();
            capture = null;
            return printed;
        }
    }

    /** Prints one line of the window's output. */
    public static void print(String line) {
        synchronized (OUT) {
            System.out.println(line);
            System.out.flush();
            if (capture != null) capture.append(line).append('\n');
        }
    }
}
