// Stand-in for the socket.io Java client's SocketIO: one JSON object per line over plain TCP, {"name":event,"args":[...]}.
package io.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIO {

    private final URL url;
    private Socket socket;
    private Writer out;
    private final List<String> pending = new ArrayList<String>();
    private volatile boolean connected;
    private volatile boolean closed;

    public SocketIO(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    /** Connects on a background thread; callbacks run on that thread, which then reads events. */
    public void connect(final IOCallback callback) {
        // A second call is not refused and starts another reader thread and socket, whereas the
        // client throws RuntimeException when one instance connects twice.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(callback);
            }
        }, "SocketIO " + url);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(IOCallback callback) {
        BufferedReader in;
        try {
            Socket s = new Socket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            synchronized (this) {
                if (closed) {
                    s.close();
                    return;
                }
                socket = s;
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                for (String line : pending) {
                    out.write(line);
                }
                out.flush();
                pending.clear();
                connected = true;
            }
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            callback.onError(new SocketIOException("Error while connecting to " + url, e));
            return;
        }
        callback.onConnect();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject packet;
                try {
                    packet = new JSONObject(line);
                } catch (Exception e) {
                    callback.onMessage(line, null);
                    continue;
                }
                JSONArray array = packet.optJSONArray("args");
                Object[] args = new Object[array == null ? 0 : array.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = array.isNull(i) ? null : array.opt(i);
                }
                // The ack given to callbacks is always null here, whereas the client passes an
                // IOAcknowledge when the server asks for an acknowledgement.
                callback.on(packet.optString("name"), null, args);
            }
        } catch (IOException e) {
            if (!closed) {
                callback.onError(new SocketIOException("Connection lost", e));
            }
        }
        connected = false;
        callback.onDisconnect();
    }

    /** Sends an event; before the connection is open it is queued. */
    public synchronized void emit(String event, Object... args) {
        if (closed) {
            return;
        }
        JSONObject packet = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Object arg : args) {
                array.put(arg == null ? JSONObject.NULL : arg);
            }
            packet.put("name", event).put("args", array);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        String line = packet + "\n";
        if (out == null) {
            pending.add(line);
            return;
        }
        try {
            out.write(line);
            out.flush();
        } catch (IOException e) {
            connected = false;
        }
    }

    public synchronized void disconnect() {
        closed = true;
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
