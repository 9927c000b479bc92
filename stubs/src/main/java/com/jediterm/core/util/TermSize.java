// Stand-in for the terminal library (com.jediterm, not available here): only the members this project calls.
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
