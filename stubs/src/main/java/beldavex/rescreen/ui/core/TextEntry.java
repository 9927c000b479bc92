// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.core;

/**
 * A widget that takes typed text. The console's "type &lt;placeholder or row label&gt; &lt;text&gt;"
 * finds widgets of this type; project text widgets implement it to take part.
 */
public interface TextEntry {
    String getPlaceholder();

    String getText();

    void setText(String text);
}
