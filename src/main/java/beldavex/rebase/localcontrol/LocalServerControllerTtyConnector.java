package beldavex.rebase.localcontrol;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * A terminal connection to a server run by the controller. Output arrives on the stream socket as
 * frames (4-byte length, then UTF-8 text); input is sent back as frames of raw bytes. Resize, detach
 * and the wait for the end go through the controller's HTTP API.
 */
final class LocalServerControllerTtyConnector implements TtyConnector {
    private final LocalServerControllerClient.Endpoint endpoint;
    private final String serverId;
    private final String clientId;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * The frame being handed out to read; pending starts at its unread part.
     */
    private String frame = "";
    private int pending;

    LocalServerControllerTtyConnector(LocalServerControllerClient.Endpoint endpoint, String serverId, String clientId, Socket socket)
            throws IOException {
        this.endpoint = endpoint;
        this.serverId = serverId;
        this.clientId = clientId;
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Hands out what is left of the current frame, reading the next one when it is used up. The end
     * of the stream (the server ended, or close was called) closes the socket and gives -1.
     */
    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        while (pending >= frame.length()) {
            try {
                int size = input.readInt();
                frame = new String(input.readNBytes(size), StandardCharsets.UTF_8);
                pending = 0;
            } catch (EOFException | SocketException ex) {
                socket.close();
                return -1;
            }
        }
        int count = Math.min(length, frame.length() - pending);
        frame.getChars(pending, pending + count, buf, offset);
        pending += count;
        return count;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        synchronized (output) {
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        }
    }

    @Override
    public void write(String string) throws IOException {
        write(string.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * Long-polls the controller's events until it reports no live process (or cannot be reached).
     * The exit code is not reported by the controller, so 0 is returned.
     */
    @Override
    public int waitFor() throws InterruptedException {
        long after = 0L;
        while (true) {
            LocalServerControllerModels.EventsResponse response;
            try {
                response = LocalServerControllerClient.events(endpoint, serverId, after, 5000);
            } catch (IOException ex) {
                return 0;
            }
            if (response == null || !response.ok || response.pid <= 0) return 0;
            after = Math.max(0L, response.nextSeq - 1);
            if (Thread.interrupted()) throw new InterruptedException();
        }
    }

    /**
     * Detaches this client and closes the stream; in client mode the last detach lets the
     * controller stop the server.
     */
    @Override
    public void close() {
        LocalServerControllerClient.detach(endpoint, serverId, clientId);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void resize(TermSize termSize) {
        LocalServerControllerClient.resize(endpoint, serverId, termSize);
    }
}
