// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.Main;

/**
 * A toast. Creating one shows it: the console prints "[notification] TYPE title: text". Every
 * created notification is kept in {@link #created}.
 */
public class Notification {
    public enum Type { SUCCESS, WARN, ERROR, INFO }

    public static final List<Notification> created = new CopyOnWriteArrayList<>();

    public final String title;
    public final String message;
    public final Type type;

    public Notification(String title, String message, Type type) {
        this.title = title;
        this.message = message;
        this.type = type;
        created.add(this);
        Main.print("[notification] " + type + " " + title + ": " + message);
    }
}
