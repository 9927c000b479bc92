// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.core;

/**
 * Common supertype of everything that can sit in a row of a popup or setting.
 */
public interface Widget {
}
