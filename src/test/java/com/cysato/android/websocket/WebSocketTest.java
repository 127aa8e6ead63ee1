/*
 * Tests the chat's websocket client against a Java-WebSocket server that is started on a free
 * local port before each test and stopped after it. The server echoes each text frame with an
 * "echo:" prefix. The one exception is "ping me", which it answers with a ping. When the client's
 * pong comes back, the server reports it as "server got pong". Client callbacks and the server's
 * pong report all go onto one events queue, so the test reads them in arrival order with next().
 * The client closes itself when it receives "echo:bye".
 */
package com.cysato.android.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The chat's link against a local RFC 6455 server: open, text both ways, ping/pong, close once, open again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketTest {
    /**
     * Both the server's threads and the client's threads write here. A LinkedBlockingQueue lets
     * the test block on it with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private WebSocketServer server;
    private WebSocket ws;

    @Before
    public void startServer() throws Exception {
        final BlockingQueue<Integer> started = new LinkedBlockingQueue<Integer>();
        // Port 0 lets the OS choose a free port. The real port is known only after binding, so
        // onStart passes it back through started.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onError(org.java_websocket.WebSocket conn, Exception e) { }
            @Override public void onStart() { started.add(getPort()); }
            @Override public void onMessage(org.java_websocket.WebSocket conn, String text) {
                if ("ping me".equals(text)) conn.sendPing();
                else conn.send("echo:" + text);
            }
            @Override public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) { events.add("server got pong"); }
        };
        server.start();
        // Waits up to 10 s for the bound port. If none arrives, poll gives null and unboxing it to
        // int throws, failing the setup.
        int port = started.poll(10, TimeUnit.SECONDS);
        ws = new WebSocket(new URI("ws://127.0.0.1:" + port + "/link/client/2"));
        ws.setEventHandler(new WebSocketEventHandler() {
            @Override public void onOpen() { events.add("open"); }
            @Override public void onMessage(WebSocketMessage message) {
                events.add(message.getText());
                try {
                    // Closing from inside onMessage is the case under test: afterwards the client
                    // must raise exactly one "close" event.
                    if ("echo:bye".equals(message.getText())) ws.close();
                } catch (WebSocketException e) { events.add("close failed"); }
            }
            @Override public void onClose() { events.add("close"); }
            @Override public void onPing(WebSocketMessage message) {
                try {
                    // Returns the ping's own payload as a pong, which makes the server's
                    // onWebsocketPong add "server got pong".
                    ws.sendPong(message.getMessage());
                } catch (WebSocketException e) { events.add("pong failed"); }
            }
            @Override public void onPong(WebSocketMessage message) { }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    /**
     * Returns null rather than blocking forever when nothing arrives within 10 s, so a missing
     * event fails the assertEquals that reads it.
     */
    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void talksClosesOnceFromOnMessageAndConnectsAgain() throws Exception {
        ws.connect();
        assertEquals("open", next());
        assertTrue(ws.isConnected());
        ws.send("bye");
        assertEquals("echo:bye", next());
        assertEquals("close", next());
        // Half a second with no further event shows that the close started in onMessage raised
        // onClose only once.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertFalse(ws.isConnected());

        // The same WebSocket object must open again after a close and still handle text, the
        // ping/pong round trip, and a second close.
        ws.connect();
        assertEquals("open", next());
        ws.send("ping me");
        assertEquals("server got pong", next());
        ws.send("again");
        assertEquals("echo:again", next());
        ws.close();
        assertEquals("close", next());
    }
}
