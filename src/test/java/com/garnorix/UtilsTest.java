package com.garnorix;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class UtilsTest {
    private final BlockingQueue<String> outcomes = new ArrayBlockingQueue<>(4);

    private String post(String url) throws InterruptedException {
        Utils.post(url, "tok", "{\"a\":1}", new Utils.HTTPCallback() {
            @Override public void onHTTPSuccess() { outcomes.add("success"); }
            @Override public void onHTTPError() { outcomes.add("error"); }
            @Override public void onHTTPFailure() { outcomes.add("failure"); }
        });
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
        assertEquals("tok", request.getHeader("authorization"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("error", post(url));

        server.shutdown();
        assertEquals("failure", post(url));
    }
}
