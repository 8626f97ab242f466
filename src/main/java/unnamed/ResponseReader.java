/*
 * Reads what the server sends: event lines (type:time:network:from:k=v;...) go to
 * ServerSession.handleServerLine, socket reply lines (k=v;... with URL-encoded values) to
 * handleResponse, and the bytes announced by expectData to deliverBinary. Over HTTP it reads one
 * body in the caller's thread; over a socket it reads on its own thread until stopped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class ResponseReader implements Runnable {
    private final InputStream in;
    private final ServerSession session;
    private volatile long lastReadTime = System.currentTimeMillis();
    private volatile boolean stopped;
    private int dataLength = -1;
    private Hashtable dataInfo;

    /** http is the connection the body comes from, null on a socket; the stream is all it reads. */
    public ResponseReader(InputStream in, ServerSession session, HttpConnection http) {
        this.in = in;
        this.session = session;
    }

    /** Reads on a new thread (socket) or reads the whole body now (HTTP). */
    public void read(boolean background) {
        if (background) {
            new Thread(this).start();
            return;
        }
        try {
            if (dataLength >= 0) {
                readData();
            } else {
                String line;
                while ((line = readLine()) != null) {
                    session.handleServerLine(line);
                }
            }
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            String line;
            while (!stopped && (line = readLine()) != null) {
                if (line.indexOf(':') >= 0) {
                    session.handleServerLine(line);
                } else if (line.length() > 0) {
                    session.handleResponse(parseReply(line));
                    if (dataLength >= 0) {
                        readData();
                    }
                }
            }
        } catch (IOException e) {
        }
        if (!stopped) {
            session.markDisconnected();
        }
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    /** The next read takes exactly length bytes and hands them on with info. */
    public void expectData(int length, Hashtable info) {
        dataLength = length;
        dataInfo = info;
    }

    /** Ends the reading thread; with close, the stream is closed as well. */
    public void stop(boolean close) {
        stopped = true;
        if (close) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private void readData() throws IOException {
        byte[] data = new byte[dataLength];
        Hashtable info = dataInfo;
        dataLength = -1;
        for (int offset = 0, count; offset < data.length; offset += count) {
            if ((count = in.read(data, offset, data.length - offset)) < 0) {
                throw new IOException("end of data");
            }
            lastReadTime = System.currentTimeMillis();
        }
        session.deliverBinary(data, info);
    }

    /** A line without its end (LF or CRLF) in UTF-8; null at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() > 0 ? new String(line.toByteArray(), "UTF-8") : null;
            }
            lastReadTime = System.currentTimeMillis();
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    private static Hashtable parseReply(String line) {
        Hashtable reply = new Hashtable();
        int start = 0;
        int end;
        while ((end = line.indexOf(';', start)) >= 0) {
            int eq = line.indexOf('=', start);
            if (eq > start && eq < end) {
                reply.put(line.substring(start, eq), ServerSession.urlDecode(line.substring(eq + 1, end)));
            }
            start = end + 1;
        }
        return reply;
    }
}
