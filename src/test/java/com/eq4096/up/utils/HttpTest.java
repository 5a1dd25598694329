/*
 * Checks the Http helpers against a local server that echoes the request method and body, and
 * against ports that refuse connections or never answer. setUp must start the server before any
 * request, since url carries the port it was given. Successes should clear service.offline and
 * failures should set it. The file helpers are checked on new folders, overwrites, missing files
 * and short reads.
 */
package com.eq4096.up.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    private String url;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String received;

    /** Answers each request with its method, a newline, then the body it got. */
    @Before
    public void setUp() throws Exception {
        UP.app = RuntimeEnvironment.getApplication();
        service.config = new JSONObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            byte[] answer = (ex.getRequestMethod() + "\n" + received).getBytes("UTF-8");
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs call on a daemon thread, so that a hang fails the test instead of stalling the run. */
    private static <T> T inTenSeconds(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException after ten seconds; an exception from call arrives wrapped in
        // ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void sendDataPostsBase64EnvelopeAndJoinsAnswer() throws Exception {
        // Preset to true so the assertFalse below shows that a success clears it.
        service.setoffline(true);
        String answer = Http.http_post(url, "hi é");
        JSONObject sent = new JSONObject(received);
        assertEquals("base64", sent.getString("rsec"));
        assertEquals("hi é", new String(Base64.decode(sent.getString("data"), Base64.DEFAULT), "UTF-8"));
        // The server sent POST, a newline, then the body, so the answer joins the response lines
        // without the line break.
        assertEquals("POST" + received, answer);
        assertFalse(service.offline);
        answer = Http.http_put(url, "x");
        assertEquals("PUT" + received, answer);
    }

    @Test
    public void fetchTextGetsJoinedAnswer() throws Exception {
        service.setoffline(true);
        assertEquals("GET", Http.http_get(url));
        assertFalse(service.offline);
    }

    @Test
    public void postForFileSendsRawAndReturnsStream() throws Exception {
        // Unlike http_post, the body goes out as given, with no base64 envelope.
        try (InputStream in = Http.http_post_get_file(url, "raw")) {
            assertEquals("POST\nraw", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void downloadWritesIntoNewFolder() throws Exception {
        File f = new File(UP.app.getFilesDir(), "new/dir/got.txt");
        // The folders new/dir are not made by the test, so these calls must create them.
        Http.writeFile(f, Http.downFile(url, f.getParent(), f.getName()));
        assertEquals("GET\n", Http.readFile(f));
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket first = new Socket("127.0.0.1", full.getLocalPort());
                Socket second = new Socket("127.0.0.1", full.getLocalPort())) {
            // Its accept queue is full, so a third connect gets no answer, as from a host that is down.
            String silent = "http://127.0.0.1:" + full.getLocalPort() + "/";
            // The cause is checked because inTenSeconds wraps any exception from the call; a
            // SocketTimeoutException shows getInputStreamFromURL gives up on its own well within
            // ten seconds.
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> inTenSeconds(() -> Http.getInputStreamFromURL(silent)));
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
    }

    @Test
    public void localFilesOverwriteAndReadBack() throws Exception {
        File f = new File(UP.app.getFilesDir(), "local/a.txt");
        Http.writeFile(f, "first text");
        assertEquals("first text", Http.readFile(f));
        // Reading back only é shows the second write replaced the first text instead of appending,
        // and that it decodes as UTF-8.
        Http.writeFile(f, "é".getBytes("UTF-8"));
        assertEquals("é", Http.readFile(f));
        // Reports more bytes than it holds, as a file that shrank after its length was read.
        File shrunk = new File(f.getPath()) {
            @Override
            public long length() {
                return 10;
            }
        };
        // The file holds two bytes but claims ten, so readFile must stop at end of stream rather
        // than wait for more; inTenSeconds turns a hang into a failure.
        assertEquals("é", inTenSeconds(() -> Http.readFile(shrunk)));
    }

    @Test
    public void failuresMarkOfflineOrPropagate() throws Exception {
        int port;
        // Binding and then closing leaves a port with no listener, so connects to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + port + "/";
        // A failed post answers with an empty string and sets offline instead of throwing.
        assertEquals("", Http.http_post(dead, "hi"));
        assertTrue(service.offline);
        // Cleared so the next assertion shows the GET set it again.
        service.setoffline(false);
        assertEquals("", Http.http_get(dead));
        assertTrue(service.offline);
        // http_post_get_file lets the IOException through instead of answering empty.
        assertThrows(IOException.class, () -> Http.http_post_get_file(dead, "raw"));
        // A missing file reads as an empty string.
        assertEquals("", Http.readFile(new File(UP.app.getFilesDir(), "missing.txt")));
    }
}
