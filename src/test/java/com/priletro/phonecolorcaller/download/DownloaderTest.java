package com.priletro.phonecolorcaller.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priletro.phonecolorcaller.GifServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final File folder = RuntimeEnvironment.getApplication().getCacheDir();

    /** Records each event of a download as a word, progress as its percent. */
    private static final class Events implements DownloadListener {
        final List<String> seen = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();

        @Override public void onStarted() { seen.add("started"); }
        @Override public void onConnecting() { seen.add("connecting"); }
        @Override public void onConnected(long totalBytes, boolean isRangeSupport) { seen.add("connected"); }
        @Override public void onProgress(long downloadedBytes, long totalBytes, int percent) { progress.add(percent); }
        @Override public void onCompleted() { seen.add("completed"); }
        @Override public void onPaused() { seen.add("paused"); }
        @Override public void onCanceled() { seen.add("canceled"); }
        @Override public void onFailed(DownloadException e) { seen.add("failed: " + e.getErrorMessage()); }
    }

    private Events download(String url, String fileName, String tag) {
        Events events = new Events();
        DownloadRequest request = new DownloadRequest.Builder().setUrl(url).setFolder(folder).setFileName(fileName).build();
        Downloader.getInstance().download(request, tag, events);
        return events;
    }

    @Test
    public void downloadWritesTheFileWithPercentProgress() throws Exception {
        try (GifServer server = new GifServer(false)) {
            Events events = download(server.url("/a.gif"), "a.gif", "a");

            GifServer.waitFor(() -> events.seen.contains("completed"));

            assertEquals(0, events.seen.indexOf("started"));
            assertTrue(events.seen.indexOf("connected") < events.seen.indexOf("completed"));
            assertTrue(events.progress.size() > 2);
            for (int i = 1; i < events.progress.size(); i++) {
                assertTrue(events.progress.get(i) > events.progress.get(i - 1));
            }
            assertEquals(100, (int) events.progress.get(events.progress.size() - 1));
            assertArrayEquals(GifServer.GIF, Files.readAllBytes(new File(folder, "a.gif").toPath()));
        }
    }

    @Test
    public void errorAnswerFailsAfterTheConfiguredRetries() throws Exception {
        SyncConfig config = new SyncConfig();
        config.setRetryCount(2);
        Downloader.getInstance().initialize(RuntimeEnvironment.getApplication(), config);
        try (GifServer server = new GifServer(false)) {
            Events events = download(server.url("/missing"), "b.gif", "b");

            GifServer.waitFor(() -> events.seen.stream().anyMatch(e -> e.startsWith("failed")));

            assertEquals(3, server.requests.get());
            assertTrue(events.seen.contains("failed: HTTP 404 from " + server.url("/missing")));
            assertFalse(new File(folder, "b.gif").exists());
        }
    }

    @Test
    public void cancelStopsItsDownloadAndPauseAllPausesTheRest() throws Exception {
        try (GifServer server = new GifServer(true)) {
            Events canceled = download(server.url("/c.gif"), "c.gif", "c");
            Events paused = download(server.url("/d.gif"), "d.gif", "d");
            GifServer.waitFor(() -> !canceled.progress.isEmpty() && !paused.progress.isEmpty());

            Downloader.getInstance().cancel("c");
            Downloader.getInstance().pauseAll();
            server.release();
            GifServer.waitFor(() -> canceled.seen.contains("canceled") && paused.seen.contains("paused"));

            assertFalse(canceled.seen.contains("paused") || canceled.seen.contains("completed"));
            assertFalse(paused.seen.contains("canceled") || paused.seen.contains("completed"));
        }
    }
}
