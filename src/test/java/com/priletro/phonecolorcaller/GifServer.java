/*
 * Serves the GIF from an HttpServer on a free local port with its own thread pool, counting each
 * request. A latch decides whether the handler sends the body in one go or stops after the first
 * 8192 bytes until release or close opens it. waitFor drives the main looper while background work
 * finishes.
 */
package com.priletro.phonecolorcaller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A server on 127.0.0.1 for the download tests: "/*.gif" answers with a real two-frame GIF,
 * anything else with 404. When held, it sends the first 8 KiB and the rest only after release().
 */
public final class GifServer implements AutoCloseable {
    /**
     * Built once, so every .gif path gets the same bytes, which tests also write straight to disk.
     */
    public static final byte[] GIF = gif();

    /**
     * Counts every request, 404s included.
     */
    public final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch held = new CountDownLatch(1);
    private final HttpServer server;

    public GifServer(boolean hold) throws Exception {
        // When not held, the latch starts open, so the handler's await returns at once.
        if (!hold) {
            held.countDown();
        }
        // Port 0 lets the system pick a free port, and url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps one held response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (!exchange.getRequestURI().getPath().endsWith(".gif")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The exact length goes out as Content-Length, so Downloader gets a positive total and
            // reports progress.
            exchange.sendResponseHeaders(200, GIF.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // 8192 bytes is one buffer of Downloader's read loop.
                body.write(GIF, 0, 8192);
                body.flush();
                // The wait gives up after 10 seconds, and the rest is sent anyway.
                held.await(10, TimeUnit.SECONDS);
                body.write(GIF, 8192, GIF.length - 8192);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void release() {
        held.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets a held handler finish before the server stops.
        release();
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps in real time for background threads and advances the looper clock by
        // 20 ms, so delayed main-thread work also runs.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** 1x1 pixels, black then white, padded with a 40 KiB comment so that progress moves. */
    private static byte[] gif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] head = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0, 0, 0, 255, 255, 255};
        for (int b : head) {
            out.write(b);
        }
        for (int pixel : new int[]{0x44, 0x4C}) {
            int[] frame = {0x21, 0xF9, 4, 4, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, pixel, 1, 0};
            for (int b : frame) {
                out.write(b);
            }
        }
        out.write(0x21);
        out.write(0xFE);
        // 160 blocks of 255 bytes add 40,800 bytes, so the GIF runs well past the 8192 bytes the
        // handler writes first.
        for (int block = 0; block < 160; block++) {
            out.write(255);
            out.write(new byte[255], 0, 255);
        }
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }
}
