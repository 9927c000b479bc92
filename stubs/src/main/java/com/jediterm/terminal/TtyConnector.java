// Stand-in for the terminal library (com.jediterm, not available here): only the members this project calls.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

/**
 * The connection between a terminal and a process: characters come in through read, input goes out
 * through write.
 */
public interface TtyConnector {
    /**
     * Blocks until characters arrive; -1 at the end of the stream.
     */
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    /**
     * Blocks until the process behind the connector has ended.
     */
    int waitFor() throws InterruptedException;

    void close();

    void resize(TermSize termSize);
}
