/*
 * Checks the waiting screen against servers the test controls and sets as the HTTP proxy, and
 * checks how CasinoFeed parses replies. The first test uses a ServerSocket that answers only when
 * told to. With it the test cancels a request, forces a timeout and then finds the server gone.
 * The second test serves a fixed body through the JDK's HttpServer and reads it back with a
 * CasinoFeed.
 */
package obdetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Waiting on the server, and how CasinoFeed reads its replies (J18). */
public class ConnectTest {
    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    /**
     * Writes a minimal HTTP/1.0 response with a Content-Length and closes the socket, so the test
     * can answer a held request late.
     */
    private static void answer(Socket request, String body) throws Exception {
        try (OutputStream out = request.getOutputStream()) {
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void cancelAndTimeoutDropTheRequestAndAnUnreachableServerShowsTheError() throws Exception {
        // Bound on loopback with a backlog of 5, the socket lets the phone's connection wait until
        // accept, and the request stays unanswered for as long as the test wants.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Casino.proxy(silent.getLocalPort());
            phone = Phone.atMenu();
            phone.menu(1);
            assertEquals(ObdeTixCanvas.SCREEN_CONNECTING, phone.screen.screenState);
            Socket request = silent.accept();
            phone.waitUntil("the dots", () -> phone.screen.waitingDots.length() >= 2);
            phone.label(phone.screen.labelCancel);
            assertEquals(ObdeTixCanvas.SCREEN_BANK, phone.screen.screenState);
            // The reply arrives after the cancel, yet a second later the bank screen is still
            // showing, so the dropped request's answer is ignored.
            answer(request, "1|TOO LATE~");
            Thread.sleep(1000);
            assertEquals(ObdeTixCanvas.SCREEN_BANK, phone.screen.screenState);

            phone.label(phone.screen.labelMenu);
            phone.menu(1);
            request = silent.accept();
            // Moving the start time 31 seconds back makes the timeout fire without a real wait.
            // The canvas sets requestStartTime to 0 when it gives up.
            phone.screen.requestStartTime -= 31000;
            phone.waitUntil("the timeout", () -> phone.screen.requestStartTime == 0);
            assertEquals(phone.screen.texts[phone.screen.textConnectError], phone.screen.messageText);
            assertFalse(phone.midlet.game.requestPending);
            answer(request, "1|TOO LATE~");
            phone.label(phone.screen.labelCancel);
        }
        // The ServerSocket is closed by now, so this request cannot connect and the connect error
        // is shown.
        phone.label(phone.screen.labelMenu);
        phone.menu(1);
        phone.waitFor(ObdeTixCanvas.SCREEN_BANK_NOTICE);
        assertEquals(phone.screen.texts[phone.screen.textConnectError], phone.screen.messageText);
    }

    /**
     * The field is static so that the handler lambda reads whatever body the test set last.
     */
    private static String body;

    @Test
    public void repliesAreReadIntoNumbersPlainAndWrappedTextsAndFailuresIntoTheirMessage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Casino.proxy(server.getAddress().getPort());
        phone = new Phone();
        try {
            CasinoFeed feed = new CasinoFeed();
            // buildQuery is private, so it is called by reflection. The wrapped text it returns
            // becomes the body's second segment.
            Method wrap = CasinoFeed.class.getDeclaredMethod("buildQuery", String.class);
            wrap.setAccessible(true);
            body = "0|12|-3|tag~" + wrap.invoke(feed, "secret text") + "`";
            // fetchStatus returns the first number. nextValue then reads 12 and -3, and
            // nextSegment returns tag and then the text unwrapped.
            assertEquals(0, feed.fetchStatus("l", "gm=vp"));
            assertEquals(12, feed.nextValue());
            assertEquals(-3, feed.nextValue());
            assertFalse(feed.hasMoreValues());
            assertEquals("tag", feed.nextSegment());
            assertEquals("secret text", feed.nextSegment());
            assertFalse(feed.hasMoreSegments());

            body = "7|NO MONEY~";
            assertEquals(7, feed.fetchStatus("b", "ac=b"));
            assertEquals("NO MONEY", feed.getResultMessage());
            body = "hello~";
            // A body with no leading status number makes fetchStatus return -113.
            assertEquals(-113, feed.fetchStatus("st", "gm=vp"));
        } finally {
            server.stop(0);
        }
    }
}
