/*
 * Tests Utils.post against real local servers: post reports each outcome through one of three
 * callbacks, which the test turns into a word in a queue it waits on. answerAndAwaitClose serves
 * one raw HTTP answer on a socket thread and reports whether the client then closes the
 * connection; NewTrackingServiceTest uses it too.
 */
package com.garnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class UtilsTest {
    /**
     * Capacity 4; each post adds one outcome, and post takes it right back.
     */
    private final BlockingQueue<String> outcomes = new ArrayBlockingQueue<>(4);

    private String post(String url) throws InterruptedException {
        Utils.post(url, "tok", "{\"a\":1}", new Utils.HTTPCallback() {
            @Override public void onHTTPSuccess() { outcomes.add("success"); }
            @Override public void onHTTPError() { outcomes.add("error"); }
            @Override public void onHTTPFailure() { outcomes.add("failure"); }
        });
        // Waits up to 10 seconds for the callback, which may arrive on another thread; gives null
        // if none came.
        return outcomes.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postReportsSuccessErrorAndFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = server.url("/track").toString();

        server.enqueue(new MockResponse().setResponseCode(201));
        assertEquals("success", post(url));
        RecordedRequest request = server.takeRequest();
        // Header names are case-insensitive, so the lower-case lookup finds Authorization.
        assertEquals("tok", request.getHeader("authorization"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("error", post(url));

        server.shutdown();
        // With the server shut down the connection fails, which counts as a failure rather than an
        // error.
        assertEquals("failure", post(url));
    }

    /**
     * Answers one request with a body and "Connection: close", then tells whether the client
     * closes the connection, which it does once it has closed the response.
     */
    static Future<Boolean> answerAndAwaitClose(ServerSocket serverSocket) {
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket socket = serverSocket.accept()) {
                // Reads give up after 3 seconds, which ends the wait below with false.
                socket.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The headers end at the first empty line.
                while (!in.readLine().isEmpty()) { } // the request's headers
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 2\r\n\r\nok".getBytes());
                try {
                    // -1 means the client closed its side; a timeout means it kept the connection
                    // open.
                    while (in.read() != -1) { } // the request's body, then the end
                    return true;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void postClosesTheResponse() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<Boolean> closed = answerAndAwaitClose(serverSocket);
            assertEquals("success", post("http://127.0.0.1:" + serverSocket.getLocalPort() + "/track"));
            assertTrue(closed.get());
        }
    }
}
