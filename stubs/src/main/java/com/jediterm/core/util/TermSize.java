// Stands in for the terminal library's TermSize (jediterm, not served here): only the members this project uses.
package com.jediterm.core.util;

/**
 * A terminal size in character cells.
 */
public final class TermSize {
    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
