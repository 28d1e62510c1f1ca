/*
 * Tests RequestQueue against a JDK HttpServer on a free local port. The server answers /moved with
 * a 302 to /here and /broken with a 500, and sends any other path back as its body, holding /slow
 * for 800 ms first. Answer records which callback fired and releases a latch the test waits on.
 * One queue is started after the game, so that a DeviceInfo can be built, and it is stopped with
 * the server after the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// RequestQueue against a local server: a redirect is followed, a non-200 answer is an error,
// and a request cancelled while it waits for its answer never reaches its handler.
public class RequestQueueTest {
    private static HttpServer server;
    private static String base;
    private static RequestQueue queue;
    /**
     * Released when /slow reaches the server, so the cancel comes while that request awaits its
     * answer.
     */
    private static CountDownLatch slowArrived = new CountDownLatch(1);

    private static final class Answer implements ResponseHandler {
        /**
         * Released by whichever callback fires, while success or error keeps the request for the
         * assertions.
         */
        final CountDownLatch done = new CountDownLatch(1);
        HttpRequest success;
        HttpRequest error;

        public void onSuccess(HttpRequest request) {
            success = request;
            done.countDown();
        }

        public void onError(HttpRequest request) {
            error = request;
            done.countDown();
        }

        boolean await(int millis) throws InterruptedException {
            return done.await(millis, TimeUnit.MILLISECONDS);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/moved")) {
                    // base is set before any request is sent, so the handler reads the full
                    // address.
                    exchange.getResponseHeaders().add("Location", base + "/here");
                    // A length of -1 sends the headers with no body.
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/broken")) {
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    if (path.equals("/slow")) {
                        slowArrived.countDown();
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Echoing the path lets each test see which URL was finally fetched.
                    byte[] body = path.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        GameRunner.start(GameRunner.MANIFEST);
        queue = new RequestQueue(new DeviceInfo(_Project.instance, 320, 240));
        queue.start();
    }

    @AfterClass
    public static void stop() {
        queue.stop();
        server.stop(0);
    }

    @Test
    public void aRedirectIsFollowed() throws Exception {
        Answer answer = new Answer();
        queue.enqueue(new HttpRequest(base + "/moved", null, answer));
        // The await result is not checked; on a timeout success is still null and the next line
        // fails.
        answer.await(5000);
        assertEquals("/here", new String(answer.success.getResponse(), "UTF-8"));
    }

    @Test
    public void anAnswerOtherThan200IsAnError() throws Exception {
        Answer answer = new Answer();
        queue.enqueue(new HttpRequest(base + "/broken", null, answer));
        answer.await(5000);
        // The 500 reaches only onError, and the request carries an error.
        assertNull(answer.success);
        assertNotNull(answer.error.getError());
    }

    @Test
    public void aCancelledRequestDoesNotReachItsHandler() throws Exception {
        Answer answer = new Answer();
        queue.enqueue(new HttpRequest(base + "/slow", null, answer));
        // Waits until the server has the request, so cancelAll strikes while it is pending, not
        // queued.
        slowArrived.await(5, TimeUnit.SECONDS);
        queue.cancelAll();
        // await returns false when no callback came within 1500 ms, longer than the 800 ms the
        // server holds /slow.
        assertEquals(false, answer.await(1500));
        Answer next = new Answer();
        // A later request on the same queue still gets its echoed path.
        queue.enqueue(new HttpRequest(base + "/after", null, next));
        next.await(5000);
        assertEquals("the queue goes on", "/after", new String(next.success.getResponse(), "UTF-8"));
    }
}
