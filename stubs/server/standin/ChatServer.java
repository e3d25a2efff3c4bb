// Stand-in for the app's chat server (socket.io, CHAT_ENDPOINT): one JSON object per line over TCP, {"name":event,"args":[...]}.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events to the client: "announce" {} on connect; "update" {"total":n,"p":paid} to the room on
 * each join and leave; "ioschat" {"id","message","user_id","name","img","date"(seconds),"isc":false}
 * to the whole room (sender included) for each "chat".
 * Events from the client: "hello" and "chat", both with the app's authData
 * {"ios","iosapp","androidapp","a":{"id","name","pd":"Y"|"N","rc","room","img"}}, "chat" adding "message".
 * sendToRoom sends the creator's events; the app reads: "creatorInOrOutOfRoom" {"val":bool},
 * "picking4" {"val":bool}, "upk" {"id":userId picked}, "chatWideClosed" and "chatWideOpen" (no args).
 */
public class ChatServer {

    private final int requestedPort;
    private ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final AtomicInteger messageIds = new AtomicInteger();

    public ChatServer(int port) {
        this.requestedPort = port;
    }

    /**
     * Unlike a socket.io server, this one does no handshake, heartbeat or acknowledgement, and it
     * reads and writes plain text lines on a raw socket. A real socket.io client therefore cannot
     * connect; its opening HTTP request only gets logged as a bad packet.
     */
    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Client c = new Client(server.accept());
                        clients.add(c);
                        daemon(new Runnable() {
                            public void run() {
                                serve(c);
                            }
                        }, "ChatServer client");
                    }
                } catch (IOException e) {
                    // server closed
                }
            }
        }, "ChatServer accept");
    }

    public void stop() throws IOException {
        server.close();
        for (Client c : clients) {
            c.socket.close();
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sends event with args (JSONObject, String, number, boolean) to every client joined to room. */
    public void sendToRoom(String room, String event, Object... args) {
        for (Client c : clients) {
            if (room.equals(c.room)) {
                c.send(event, args);
            }
        }
    }

    private void serve(Client c) {
        try {
            c.send("announce", new JSONObject());
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    JSONObject packet = new JSONObject(line);
                    JSONObject arg = packet.getJSONArray("args").optJSONObject(0);
                    handle(c, packet.getString("name"), arg == null ? new JSONObject() : arg);
                } catch (Exception e) {
                    System.err.println("ChatServer: bad packet " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            // client gone
        }
        clients.remove(c);
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
        if (c.room != null) {
            sendUpdate(c.room);
        }
    }

    private void handle(Client c, String event, JSONObject arg) throws Exception {
        JSONObject a = arg.optJSONObject("a");
        if (event.equals("hello") && a != null) {
            c.user = a;
            c.room = a.optString("room");
            sendUpdate(c.room);
        } else if (event.equals("chat") && a != null) {
            JSONObject msg = new JSONObject()
                    .put("id", String.valueOf(messageIds.incrementAndGet()))
                    .put("message", arg.optString("message"))
                    .put("user_id", a.optString("id"))
                    .put("name", a.optString("name"))
                    .put("img", a.optString("img"))
                    .put("date", System.currentTimeMillis() / 1000)
                    .put("isc", false);
            sendToRoom(a.optString("room"), "ioschat", msg);
        }
    }

    private void sendUpdate(String room) {
        int total = 0;
        int paid = 0;
        for (Client c : clients) {
            if (room.equals(c.room)) {
                total++;
                if ("Y".equals(c.user.optString("pd"))) {
                    paid++;
                }
            }
        }
        try {
            sendToRoom(room, "update", new JSONObject().put("total", total).put("p", paid));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static final class Client {
        final Socket socket;
        final Writer out;
        volatile String room;
        volatile JSONObject user;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String event, Object... args) {
            try {
                JSONArray array = new JSONArray();
                for (Object arg : args) {
                    array.put(arg);
                }
                out.write(new JSONObject().put("name", event).put("args", array) + "\n");
                out.flush();
            } catch (Exception e) {
                // client gone; its reader ends it
            }
        }
    }
}
